package stub;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

import ixdador.ixdador_2;

//======================================================
// Stand-in for the applet's host (browser plug-in or appletviewer): creates the real
// applet with the given codebase, shows it in a window, calls init and start, and
// stop and destroy when the window closes.
//======================================================
public class AppletHost {

	public static ixdador_2 Show( URL base ) {
		ixdador_2 applet = new ixdador_2();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return( true ); }
			public URL getDocumentBase() { return( base ); }
			public URL getCodeBase() { return( base ); }
			// Every parameter gives null here, unlike a browser or appletviewer, which read
			// parameters from the applet tag.
			public String getParameter( String name ) { return( null ); }
			public AppletContext getAppletContext() { return( null ); }
			public void appletResize( int width, int height ) {}
		});

		JFrame frame = new JFrame("ixdador");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				applet.stop();
				applet.destroy();
			}
		});
		frame.add(applet);
		frame.setSize(480, 380);
		frame.setVisible(true);
		applet.init();
		applet.start();
		return( applet );
	}

	public static void main( String[] args ) throws Exception {
		Show( args.length > 0 ? new URL(args[0]) : new File(".").toURI().toURL() );
	}
}
