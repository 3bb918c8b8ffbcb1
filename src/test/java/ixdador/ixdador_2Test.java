/*
 * Drives the ixdador_2 applet end to end: AppletHost shows it in a JFrame, ModbusDevice serves
 * j2mod slave unit 1 on port 502, and each test works the RalroTra_2 panel's private widgets,
 * found by reflection. Text is typed and buttons are clicked on the Swing thread with
 * invokeAndWait, then a result field is read, so each helper step finishes before the next starts.
 * Start order matters: Show() starts the device before the applet so its first connect succeeds,
 * while tests that need a failed first connect show the applet alone. tearDown closes the window
 * first, then the device.
 */
package ixdador;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.ghgande.j2mod.modbus.procimg.ProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;

import RalroTra.RalroTra_2;
import modbus.mod;
import stub.AppletHost;
import stub.ModbusDevice;

/**
 * The jobs, through the applet in the host stand-in, with the stand-in device on port 502.
 */
public class ixdador_2Test {

	private ModbusSlave slave;
	private ixdador_2 applet;
	private RalroTra_2 panel;

	@After
	public void tearDown() throws Exception {
		// Close() sets applet to null, so a test that already closed the window is not closed
		// twice; closing the slave frees port 502 for the next test.
		if( applet != null ) Close();
		if( slave != null ) slave.close();
	}

	/**
	 * Each call starts a new slave on 502 and replaces the field, so a test that restarts the
	 * device must first close the old one.
	 */
	private ProcessImage Device() throws Exception {
		slave = ModbusDevice.Start(502);
		return( slave.getProcessImage(1) );
	}

	private void Show( URL base ) throws Exception {
		applet = AppletHost.Show(base);
		// The applet's content pane must hold the RalroTra_2 panel as its first component, or this
		// cast fails.
		panel = (RalroTra_2)applet.getContentPane().getComponent(0);
	}

	private ProcessImage Show() throws Exception {
		ProcessImage image = Device();
		// The device starts first so the applet's connect at start finds it listening; the
		// codebase is the working directory as a file URL.
		Show(new File(".").toURI().toURL());
		return( image );
	}

	private void Close() throws Exception {
		Window w = SwingUtilities.getWindowAncestor(applet);
		// WINDOW_CLOSING reaches AppletHost's listener, which calls stop and destroy;
		// invokeAndWait lets that finish before the test goes on.
		SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		applet = null;
	}

	@SuppressWarnings("unchecked")
	private <T> T Get( String name ) throws Exception {
		// getDeclaredField sees only fields declared in RalroTra_2 itself; T is unchecked, so a
		// wrong type fails with ClassCastException where the result is assigned.
		Field f = RalroTra_2.class.getDeclaredField(name);
		f.setAccessible(true);
		return( (T)f.get(panel) );
	}

	private String Text( String name ) throws Exception {
		return( this.<JTextField>Get(name).getText() );
	}

	private void Type( String name, String text ) throws Exception {
		JTextField field = Get(name);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	/** Press and release, then the MOUSE_CLICKED that the panel listens for. */
	private void Click( String name ) throws Exception {
		AbstractButton b = Get(name);
		SwingUtilities.invokeAndWait(() -> {
			b.doClick(0);
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
		});
	}

	private String Read( String type, String reg ) throws Exception {
		// The value field is read as soon as the Read click returns, so the panel must fill it
		// during the click.
		Click(type);
		Type("EbRegister", reg);
		Click("BnRead");
		return( Text("EbValue") );
	}

	private void Write( String type, String reg, String val ) throws Exception {
		Click(type);
		Type("EbRegister", reg);
		Type("EbValue", val);
		Click("BnWrite");
	}

	private void Choose32( String format, String order ) throws Exception {
		// Clicked only when unchecked, because a click toggles the box and would turn 32-bit mode
		// off again.
		if( !this.<AbstractButton>Get("ckb32bit").isSelected() ) Click("ckb32bit");
		Click(format);
		Click(order);
	}

	private boolean Enabled( String name ) throws Exception {
		return( this.<Component>Get(name).isEnabled() );
	}

	private void AssertConnected( boolean connected ) throws Exception {
		assertEquals(connected, panel.IsConnected());
		assertEquals(connected, this.<JTextField>Get("EbValue").isEditable());
		assertEquals(connected, Enabled("BnRead"));
	}

	private void WaitConnected() throws Exception {
		// Polls up to 40 times at 100 ms, about 4 s, stopping early once connected; if the link
		// never comes up the loop just ends and the caller's assertions fail. The 200 ms pause
		// follows either way.
		for( int n=0;n<40 && !panel.IsConnected();n++ ) Thread.sleep(100);
		Thread.sleep(200);
	}

	// Job 1
	@Test
	public void startConnectsToTheCodebaseHost() throws Exception {
		Show();
		assertEquals("Connected to target", Text("EbConnect"));
		AssertConnected(true);
		Close();

		Show(new URL("http://127.0.0.1:8080/sub/dir/"));
		assertEquals("Connected to target", Text("EbConnect"));
		AssertConnected(true);
	}

	// Jobs 1 and 2
	@Test
	public void reconnectTaskConnectsOnceTheDeviceIsUp() throws Exception {
		// No device is listening yet, so the first connect fails and only the reconnect task can
		// bring the link up.
		Show(new File(".").toURI().toURL());
		assertEquals("Cannot connect to target", Text("EbConnect"));
		AssertConnected(false);
		// 3X is chosen while offline; after reconnecting, BnWrite must still be disabled, as the
		// rbn3x row in registerTypeRelabelsAndEnables requires.
		Click("rbn3x");

		Device();
		WaitConnected();
		assertEquals("Connected to target", Text("EbConnect"));
		AssertConnected(true);
		assertFalse(Enabled("BnWrite"));
	}

	// Job 13
	@Test
	public void closingTheWindowDestroysTheLinkAndTheLoop() throws Exception {
		Show();
		Close();
		assertFalse(panel.IsConnected());
		// The device is still running, so a reconnect loop that was still alive would have
		// connected again within these 2.5 s.
		Thread.sleep(2500);
		assertFalse(panel.IsConnected());
	}

	// Job 3
	@Test
	public void registerTypeRelabelsAndEnables() throws Exception {
		ProcessImage image = Show();
		// Columns: button, label text, ckb32bit enabled, BnWrite enabled; t[0] is the assertion
		// message, so a failure names its row.
		String[][] types = {
			{ "rbn0x", "Coil Number", "false", "true" },
			{ "rbn1x", "Input Number", "false", "false" },
			{ "rbn3x", "Register Number", "true", "false" },
			{ "rbn4x", "Register Number", "true", "true" },
			{ "RbnScaled", "Register Number", "false", "true" } };
		for( String[] t : types ) {
			Click(t[0]);
			assertEquals(t[1], this.<JLabel>Get("LblRegister").getText());
			assertEquals(t[0], Boolean.parseBoolean(t[2]), Enabled("ckb32bit"));
			assertEquals(t[0], Boolean.parseBoolean(t[3]), Enabled("BnWrite"));
		}
		Click("rbn4x");
		assertFalse(Enabled("RbnFloat"));
		Click("ckb32bit");
		assertTrue(Enabled("RbnFloat") && Enabled("RbnInteger") && Enabled("RbnLE") && Enabled("RbnBE"));

		// With 3X selected, the write must leave holding register 5 at its starting 0.
		Write("rbn3x", "5", "9");
		assertEquals(0, image.getRegister(5).getValue());
	}

	// Job 4
	@Test
	public void readsCoilsAndInputCoils() throws Exception {
		ProcessImage image = Show();
		// Coils start off and discrete input n is on for odd n, so coil 2 gives 1, coil 3 gives 0,
		// input 3 gives 1 and input 4 gives 0.
		image.getDigitalOut(2).set(true);
		assertEquals("1", Read("rbn0x", "2"));
		assertEquals("0", Read("rbn0x", "3"));
		assertEquals("1", Read("rbn1x", "3"));
		assertEquals("0", Read("rbn1x", "4"));
		assertEquals("SUCCESS", Text("EbStatus"));
	}

	// Job 5
	@Test
	public void reads16BitRegisters() throws Exception {
		ProcessImage image = Show();
		image.getRegister(9).setValue(0xFFFE);
		// 0xFFFE shows as 65534, not -2, so 16-bit values are shown unsigned; input register 9
		// holds 1000 + 9.
		assertEquals("65534", Read("rbn4x", "9"));
		assertEquals("1009", Read("rbn3x", "9"));
		assertEquals("SUCCESS", Text("EbStatus"));
	}

	// Job 6
	@Test
	public void reads32BitValuesInBothWordOrders() throws Exception {
		ProcessImage image = Show();
		image.getRegister(10).setValue(0x3FC0);
		Choose32("RbnInteger", "RbnLE");
		// Input registers 10 and 11 hold 1010 and 1011; with the low word first the value is 1011
		// << 16 | 1010.
		assertEquals(Integer.toString(1011 << 16 | 1010), Read("rbn3x", "10"));
		Choose32("RbnFloat", "RbnBE");
		// Holding register 10 is 0x3FC0 and 11 is 0; high word first gives bits 0x3FC00000, the
		// float 1.5.
		assertEquals("1.5", Read("rbn4x", "10"));
	}

	// Jobs 7 and 11
	@Test
	public void scaledRegisterIsWrittenAndReadAsText() throws Exception {
		ProcessImage image = Show();
		// The text 0x20 must reach the register as 32.
		Write("RbnScaled", "12", "0x20");
		assertEquals("SUCCESS", Text("EbStatus"));
		assertEquals(32, image.getRegister(12).getValue());
		image.getRegister(12).setValue(700);
		assertEquals("700", Read("RbnScaled", "12"));
	}

	// Job 8
	@Test
	public void writesCoilOnForAnyNonZero() throws Exception {
		ProcessImage image = Show();
		// 5 turns the coil on, so any non-zero value counts as on.
		Write("rbn0x", "4", "5");
		assertTrue(image.getDigitalOut(4).isSet());
		Write("rbn0x", "4", "0");
		assertFalse(image.getDigitalOut(4).isSet());
		assertEquals("SUCCESS", Text("EbStatus"));
	}

	// Job 9
	@Test
	public void writesCommaValuesIntoConsecutiveRegisters() throws Exception {
		ProcessImage image = Show();
		// The values fill registers 5, 6 and 7; 0x10 is taken as hex 16 and 010 as octal 8, as
		// Integer.decode reads them.
		Write("rbn4x", "5", "7,0x10,010");
		assertEquals(7, image.getRegister(5).getValue());
		assertEquals(16, image.getRegister(6).getValue());
		assertEquals(8, image.getRegister(7).getValue());

		// x is not a number, so the status shows the format error; register 5 still holds 7.
		Write("rbn4x", "5", "7,x");
		assertEquals("ERROR: Bad number format", Text("EbStatus"));
		assertEquals(7, image.getRegister(5).getValue());
	}

	// Job 10
	@Test
	public void writes32BitValuesThatReadBack() throws Exception {
		Show();
		Choose32("RbnInteger", "RbnLE");
		// Each value must read back unchanged through registers 20 and 21 in the word order
		// chosen.
		Write("rbn4x", "20", "-123456");
		assertEquals("-123456", Read("rbn4x", "20"));
		Choose32("RbnFloat", "RbnBE");
		Write("rbn4x", "20", "2.5");
		assertEquals("2.5", Read("rbn4x", "20"));
	}

	// Job 12
	@Test
	public void exceptionReplyKeepsTheLinkAndOtherFailuresDropIt() throws Exception {
		Show();
		// Register 200 is past 99, so the device sends an exception reply; its text shows in the
		// status and the link stays up.
		Read("rbn4x", "200");
		assertEquals(mod.err.ILLEGAL_DATA_ADDRESS.getText(), Text("EbStatus"));
		AssertConnected(true);

		// A stopped j2mod slave answers the request in hand, then closes the link.
		slave.close();
		// The first read may still be answered; the second meets the closed link, which must drop
		// the connection.
		Read("rbn4x", "1");
		Read("rbn4x", "1");
		String status = Text("EbStatus");
		assertTrue(status, !status.isEmpty() && !status.equals("SUCCESS"));
		AssertConnected(false);

		// A new device on 502 lets the reconnect task bring the link back.
		Device();
		WaitConnected();
		AssertConnected(true);
	}

	// Job 14
	@Test
	public void requestsFromTwoThreadsDoNotInterleave() throws Exception {
		ProcessImage image = Show();
		image.getRegister(30).setValue(4242);
		// comBas is the panel's mod.device; this thread calls it directly while the test thread
		// reads through the UI, so both share one socket.
		mod.device comBas = Get("comBas");
		// A one-element array, so the lambda can count; each wrong value or exception adds one.
		int[] wrong = { 0 };
		Thread other = new Thread(() -> {
			try {
				for( int n=0;n<300;n++ ) {
					// A default regOp32 reads holding register 30 with function 3, which holds
					// 4242.
					if( comBas.ReadReg16(1, 30, new mod.regOp32()) != 4242 ) wrong[0]++;
				}
			}
			catch( Exception e ) {
				wrong[0]++;
			}
		});
		other.start();
		for( int n=0;n<100;n++ ) {
			// Discrete input 7 is odd, so it reads 1; a reply meant for the other thread would
			// give another value.
			assertEquals("1", Read("rbn1x", "7"));
		}
		// join makes the other thread's count final and visible before it is checked.
		other.join();
		assertEquals(0, wrong[0]);
	}
}
