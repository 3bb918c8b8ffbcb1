/*
 * Swing panel that reads and writes Modbus coils, inputs and registers through one shared
 * mod.device connection. The selected register type decides which read or write call is used, and
 * the 32-bit checkbox routes holding and input registers to paired-register calls that use the
 * format and word-order buttons. Connect opens the link and unlocks the fields, and can start a
 * ConnectTask once; the task retries the link every 2 seconds until Destroy clears applet_running.
 * ErrorMessage turns failure text into status, and on other failures it disconnects so the running
 * task can reconnect.
 */
package RalroTra;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;

import modbus.mod;

/*
** Class allowing input and display of Modbus Coils or Registers. 
** The values input and displayed are ASCII strings.
*/
public class RalroTra_2 extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Each group makes its radio buttons mutually exclusive: word order, integer or float, and
	 * register type.
	 */
	private ButtonGroup BngEndian = new ButtonGroup();
	private ButtonGroup BngDataType = new ButtonGroup();
	private ButtonGroup BngRegType = new ButtonGroup();

	private JSeparator SepVert;
	private JPanel panel;
	private JLabel valueFormatLabel;
	private JRadioButton RbnBE;
	private JRadioButton RbnLE;
	private JRadioButton RbnFloat;
	private JRadioButton RbnInteger;
	private JRadioButton RbnScaled;
	private JRadioButton rbn4x;
	private JRadioButton rbn3x;
	private JRadioButton rbn0x;
	private JLabel statusLabel;
	private JLabel valueLabel;
	private JLabel LblRegister;
	private JLabel LblAddress;
	private JButton BnWrite;
	private JButton BnRead;
	private JTextField EbStatus;
	private JTextField EbValue;
	private JTextField EbRegister;
	private JTextField EbAddress;
	private JTextField EbConnect;
	private JLabel LblConnect;

	private final JLabel Lbl32BitFormat = new JLabel();
	private final JLabel Lbl32BitEndian = new JLabel();
	private final JRadioButton rbn1x = new JRadioButton();

	public static final int MODE_COIL   = 0;
	public static final int MODE_16     = 1;
	public static final int MODE_32     = 2;
	public static final int MODE_FLOAT  = 3;
	public static final int MODE_STRING = 4;

	/**
	 * Set by Connect and read again by ConnectTask on its background thread for every reconnect
	 * attempt.
	 */
	private String hostAddress;
	/**
	 * Volatile because Destroy writes it on one thread while the worker loop reads it on another;
	 * without it the loop might never see false.
	 */
	private volatile boolean applet_running = true;
	/**
	 * Guards against a second execute, since a SwingWorker instance runs its background work only
	 * once.
	 */
	private boolean connect_task_running = false;

	/**
	 * Shared by the UI handlers and the background task; every read, write and connect goes
	 * through it.
	 */
	private mod.device comBas = new mod.device();

	private ConnectTask connect_task = new ConnectTask();

	private JCheckBox ckb32bit; 

	/**
	 * initComponents must run first, because myInit uses the components it creates.
	 */
	public RalroTra_2() {
		initComponents();
		myInit();
	}

	/**
	 * The task loop ends only after its current 2-second sleep, then disconnects again on its way
	 * out.
	 */
	public void Destroy() {

		applet_running = false;
		comBas.Disconnect();

	}

	public boolean IsConnected() {
		return( comBas.IsConnected() );
	}

	/**
	 * Does not stop ConnectTask; if it is running, it reconnects within about 2 seconds and makes
	 * the fields editable again.
	 */
	public void Disconnect() {
		comBas.Disconnect();
		EbConnect.setText("Not Connected");
		EbAddress.setEditable(false);
		EbRegister.setEditable(false);
		EbValue.setEditable(false);
		BnRead.setEnabled(false);
		BnWrite.setEnabled(false);
	}

	/**
	 * Makes one connection attempt; on failure only the status text changes and the fields stay
	 * locked until the task, if started, succeeds.
	 */
	public void Connect( String address, boolean start_connect_task) {

		hostAddress = address;
		// 502 is the standard Modbus TCP port.
		comBas.Connect(hostAddress, 502, 3);
		if (comBas.IsConnected() ) {
			EbConnect.setText("Connected to target");
			EbAddress.setEditable(true);
			EbRegister.setEditable(true);
			EbValue.setEditable(true);
			BnRead.setEnabled(true);
			BnWrite.setEnabled(true);
		} else {
			EbConnect.setText("Cannot connect to target");
		}

		// Activate a background task to take care of reconnections
		if (start_connect_task) {
			if (!connect_task_running)  {
				connect_task.execute();
				connect_task_running = true; 
			}
		}
	}
	
	/**
	 * Changes only whether the four 32-bit option buttons are enabled; their selections are kept.
	 */
	private void Show32( boolean _32Bit ) {

		if( _32Bit ) {
			RbnInteger.setEnabled(true);
			RbnFloat.setEnabled(true);
			RbnLE.setEnabled(true);
			RbnBE.setEnabled(true);
		}
		else {
			RbnInteger.setEnabled(false);
			RbnFloat.setEnabled(false);
			RbnLE.setEnabled(false);
			RbnBE.setEnabled(false);
		}
	}

	/**
	 * Derives the panel state from the register type: 0x is writable with a coil label, 1x is
	 * read-only with an input label, 3x is read-only with the 32-bit option, 4x is writable with
	 * the 32-bit option, and Scaled keeps the defaults (writable, no 32-bit option, register
	 * label). For example, picking 3x enables the checkbox and disables WRITE.
	 */
	private void UpdateRbn() {

		boolean enable32 = false;
		boolean writeEnable = true;
		String regLabel = "Register Number";

		if( rbn0x.isSelected() ) {
			regLabel = "Coil Number";
		}
		else if( rbn1x.isSelected() ) {
			writeEnable = false;
			regLabel = "Input Number";
		}
		else if( rbn3x.isSelected() ) {
			writeEnable = false;
			enable32 = true;
		}
		else if( rbn4x.isSelected() ) {
			enable32 = true;
		}else if( RbnScaled.isSelected() ) {
		}
		ckb32bit.setEnabled( enable32 );
		// The option buttons follow the checkbox's checked state, not whether the checkbox is
		// enabled.
		Show32( ckb32bit.isSelected() );
		// WRITE here depends only on the type; WriteVal itself returns early when not connected.
		BnWrite.setEnabled( writeEnable );
		LblRegister.setText( regLabel );
		// Lays out and redraws the panel after the label text changes.
		validate();
		repaint();
	}

	/**
	 * Looks up the failure text with mod.err.getObj. The four listed codes are reported by the
	 * device, so their text is shown and the link is kept. Any other text is shown as received and
	 * counts as a link failure.
	 */
	private void ErrorMessage( String text ) {

		mod.err e = mod.err.getObj(text);

		switch( e ) {

		case  ILLEGAL_FUNCTION:
		case  ILLEGAL_DATA_ADDRESS:
		case  ILLEGAL_DATA_VALUE:
		case  ILLEGAL_OBJECT_INSTANCE:
			EbStatus.setText( e.getText() );
			break;
		default:
			EbStatus.setText( text );
			if( connect_task_running ) {
				// Only when the task is running, because otherwise nothing would reconnect after
				// the fields are locked.
				Disconnect();
			}
			break;
		}
	}

	/**
	 * Read operation is initiated by this Mouse Click Routine
	 */
	private void ReadVal() {

		// Carries the options into the register reads and, for paired reads, the result back in
		// rp.f or rp.i.
		mod.regOp32 rp = new mod.regOp32();
		// Runs before the connection check; text that is not a number throws NumberFormatException,
		// which the click handler reports.
		int slv = Integer.decode(EbAddress.getText());
		int reg = Integer.decode(EbRegister.getText());

		// Returns quietly when not connected, so the status keeps its previous text.
		if( !comBas.IsConnected() ) return;

		// The branches are tested in order 0x, 1x, then 3x/4x; only Scaled reaches the final
		// string read.
		if( rbn0x.isSelected() ) {
			try {
				EbValue.setText(Integer.toString(comBas.ReadCoil( slv, reg)));
				EbStatus.setText("SUCCESS");
			}
			catch( IOException e ) {
				ErrorMessage(e.getMessage());
			}
		}
		else if( rbn1x.isSelected() ) {
			try {
				EbValue.setText(Integer.toString(comBas.ReadInp( slv, reg)));
				EbStatus.setText("SUCCESS");
			}
			catch( IOException e ) {
				ErrorMessage(e.getMessage());
			}
		}
		else if( rbn3x.isSelected() || rbn4x.isSelected() ) {

			// True selects input registers (3x), false selects holding registers (4x), for both
			// the paired and the 16-bit read.
			rp.input_reg = rbn3x.isSelected();
			if( ckb32bit.isSelected() ) {
				rp.float_op = RbnFloat.isSelected();
				// BE is the "HIGH : LOW" button, so it is selected when the high word comes first.
				rp.big_endian = RbnBE.isSelected();
				try {
					comBas.ReadRegPair( slv, reg, rp);
					// Tests the same button that set rp.float_op, so the field shown is the one
					// ReadRegPair filled.
					if( RbnFloat.isSelected() ) {
						EbValue.setText(Float.toString(rp.f));
					}
					else {
						EbValue.setText(Integer.toString(rp.i));
					}
					EbStatus.setText("SUCCESS");
				}
				catch( IOException e ) {
					ErrorMessage(e.getMessage());
				}
			}
			else {
				try {
					// Gets rp only so that the input_reg flag applies.
					EbValue.setText(Integer.toString(comBas.ReadReg16( slv, reg, rp)));
					EbStatus.setText("SUCCESS");
				}
				catch( IOException e ) {
					ErrorMessage(e.getMessage());
				}
			}
		}
		else {
			// Scaled registers are read and shown as a string.
			try {
				EbValue.setText(comBas.ReadRegStr( slv, reg));
				EbStatus.setText("SUCCESS");
			}
			catch( IOException e ) {
				ErrorMessage(e.getMessage());
			}
		}
	}

	/**
	 * Parse a TextField into a number of integers. Values are separated 
	 * by commas. 
	 * @param val The text to parse
	 * @return Array or null on failure
	 */
	private int[] ParseVal( String val ) {

		// Holds a start and end index for each comma-separated value, so at most 32 values fit.
		// For "1,0x10,-3" the entries are [0,1], [2,6] and [7,9], which decode to 1, 16 and -3.
		int[][] strIdx = new int[32][2];
		int strCnt;
		int val_len = val.length();

		ByteBuffer bbuf = ByteBuffer.wrap(val.getBytes());

		// Empty text gives null, which WriteVal reports as a bad number format.
		if( val_len == 0 ) return( null );

		// Determine the start and end index of all substrings. 
		strCnt = 0;
		strIdx[0][0] = 0;
		for( int i=0;i<val_len;i++ ) {
			if( bbuf.get() == ',' ) {
				strIdx[strCnt][1] = i;
				strCnt++;
				// The 32nd comma, meaning 33 values, returns null instead of overrunning the
				// table.
				if( strCnt >= strIdx.length ) return( null );
				// The next value starts just past the comma; its end is overwritten by the next
				// comma or by the text length.
				strIdx[strCnt][0] = strIdx[strCnt][1] = i + 1;
			}
		}
		// Closes the last value at the end of the text; a trailing comma leaves an empty value
		// that decode rejects.
		strIdx[strCnt][1] = val_len;
		strCnt++;

		int[] int_val = new int[strCnt];
		for( int i=0;i<strCnt; i++ ) {
			try {
				// Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, but no
				// spaces, so "1, 2" fails and the whole parse returns null.
				int_val[i] = Integer.decode(val.substring(strIdx[i][0], strIdx[i][1]));				
			}
			catch( NumberFormatException e ) {
				return( null );
			}
		}
		return( int_val );
	}

	/**
	 * Write operation is initiated by this Mouse Click Routine
	 */
	private void WriteVal() {

		// Carries the 32-bit options and the value to WriteRegPair.
		mod.regOp32 rp = new mod.regOp32();
		int slv = Integer.decode(EbAddress.getText());
		int reg = Integer.decode(EbRegister.getText());

		if( !comBas.IsConnected() ) return;

		// Only coils and holding registers are written as numbers; everything else falls through
		// to the string write below. WRITE is disabled for 3x and 1x, so only Scaled gets there.
		if( rbn0x.isSelected() ) {
			// Not inside the try, so a non-numeric value throws NumberFormatException, which the
			// click handler reports.
			int val = Integer.decode(EbValue.getText());

			try {
				// Passes the decoded number as it stands; no range check is made here.
				comBas.WriteCoil( slv, reg, val );
				EbStatus.setText("SUCCESS");
			}
			catch( IOException e ) {
				ErrorMessage(e.getMessage());
			}
		}
		else if( rbn4x.isSelected() ) {
			if( ckb32bit.isSelected() ) {
				rp.float_op = RbnFloat.isSelected();
				rp.big_endian = RbnBE.isSelected();

				if( rp.float_op ) {
					// Parsed before the write; bad text goes to the handler here as well.
					rp.f = Float.parseFloat(EbValue.getText());
				}
				else {
					// parseInt takes decimal only, unlike the decode used elsewhere, so "0x10" is
					// rejected here.
					rp.i = Integer.parseInt(EbValue.getText());
				}

				try {
					comBas.WriteRegPair( slv, reg, rp );
					EbStatus.setText("SUCCESS");
				}
				catch( IOException e ) {
					ErrorMessage(e.getMessage());
				}
			}
			else {
				// Several comma-separated values are written to consecutive registers starting at
				// reg; the count is the array length.
				int[] write_val = ParseVal( EbValue.getText() );

				if( write_val != null ) {
					try {
						comBas.WriteReg16( slv, reg, write_val, write_val.length );
						EbStatus.setText("SUCCESS");
					}
					catch( IOException e ) {
						ErrorMessage( e.getMessage() );
					}

				}
				else {
					// Any ParseVal null, whether from empty text, too many values or a bad number,
					// ends here without a write.
					EbStatus.setText("ERROR: Bad number format");
				}
			}
		}
		else {
			try {
				// Sends the text unchanged; no number parsing happens on this path.
				comBas.WriteReg( slv, reg, EbValue.getText());
				EbStatus.setText("SUCCESS");
			}
			catch( IOException e ) {
				ErrorMessage(e.getMessage());
			}
		}
	}

	/**
	 * Keeps everything that needs a link or the 32-bit option locked until Connect or ConnectTask
	 * unlocks it.
	 */
	private void myInit() {
		RbnInteger.setEnabled(false);
		RbnFloat.setEnabled(false);
		RbnLE.setEnabled(false);
		RbnBE.setEnabled(false);
		BnRead.setEnabled(false);
		BnWrite.setEnabled(false);
	}

	private void initComponents() {

		// With no layout manager, every component's setBounds gives its exact pixel position.
		setLayout(null);

		EbAddress = new JTextField();
		EbAddress.setEditable(false);
		// Slave and register fields start at "1" so that READ works without typing.
		EbAddress.setText("1");
		EbAddress.setBounds(10, 128, 125, 25);
		add(EbAddress);

		EbRegister = new JTextField();
		EbRegister.setEditable(false);
		EbRegister.setText("1");
		EbRegister.setBounds(10, 179, 125, 25);
		add(EbRegister);

		EbValue = new JTextField();
		EbValue.setEditable(false);
		EbValue.setBounds(10, 230, 125, 25);
		add(EbValue);

		EbStatus = new JTextField();
		EbStatus.setBounds(10, 298, 440, 25);
		add(EbStatus);

		BnRead = new JButton();
		// NumberFormatException can come from the slave or register fields.
		BnRead.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				try {
					ReadVal();
				}
				catch( NumberFormatException ex ) {
					EbStatus.setText("ERROR: Bad number format");
				}
			}
		});
		BnRead.setFont(new Font("Sans", Font.PLAIN, 12));
		BnRead.setText("READ");
		BnRead.setBounds(151, 261, 122, 25);
		add(BnRead);

		BnWrite = new JButton();
		BnWrite.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				// A disabled button still gets mouse events.
				if( !BnWrite.isEnabled() ) return;
				try {
					WriteVal();
				}
				catch( NumberFormatException ex ) {
					EbStatus.setText("ERROR: Bad number format");
				}
			}
		});
		BnWrite.setFont(new Font("Sans", Font.PLAIN, 12));
		BnWrite.setText("WRITE");
		BnWrite.setBounds(329, 261, 122, 25);
		add(BnWrite);

		LblAddress = new JLabel();
		LblAddress.setFont(new Font("Sans", Font.PLAIN, 12));
		LblAddress.setText("Slave Address");
		LblAddress.setBounds(10, 108, 122, 14);
		add(LblAddress);

		LblRegister = new JLabel();
		LblRegister.setFont(new Font("Sans", Font.PLAIN, 12));
		LblRegister.setText("Register Number");
		LblRegister.setBounds(10, 159, 125, 14);
		add(LblRegister);

		valueLabel = new JLabel();
		valueLabel.setFont(new Font("Sans", Font.PLAIN, 12));
		valueLabel.setText("Value");
		valueLabel.setBounds(10, 210, 77, 14);
		add(valueLabel);

		statusLabel = new JLabel();
		statusLabel.setFont(new Font("Sans", Font.PLAIN, 12));
		statusLabel.setText("Status");
		statusLabel.setBounds(10, 278, 77, 14);
		add(statusLabel);

		valueFormatLabel = new JLabel();
		valueFormatLabel.setHorizontalAlignment(SwingConstants.CENTER);
		valueFormatLabel.setAlignmentX(CENTER_ALIGNMENT);
		valueFormatLabel.setText("Value Format");
		valueFormatLabel.setBounds(151, 28, 261, 14);
		add(valueFormatLabel);

		panel = new JPanel();
		panel.setLayout(null);
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		// Components added to this panel are positioned relative to it, not to the outer panel.
		panel.setBounds(151, 48, 300, 207);
		add(panel);

		RbnInteger = new JRadioButton();
		// Integer and LOW : HIGH are the defaults for the 32-bit options.
		RbnInteger.setSelected(true);
		BngDataType.add(RbnInteger);
		RbnInteger.setBounds(188, 37, 104, 22);
		panel.add(RbnInteger);
		RbnInteger.setFont(new Font("Sans", Font.PLAIN, 12));
		RbnInteger.setText("Integer");

		RbnFloat = new JRadioButton();
		BngDataType.add(RbnFloat);
		RbnFloat.setBounds(188, 72, 104, 22);
		panel.add(RbnFloat);
		RbnFloat.setFont(new Font("Sans", Font.PLAIN, 12));
		RbnFloat.setText("Float");

		RbnLE = new JRadioButton();
		RbnLE.setSelected(true);
		BngEndian.add(RbnLE);
		RbnLE.setBounds(188, 134, 104, 22);
		panel.add(RbnLE);
		RbnLE.setFont(new Font("Sans", Font.PLAIN, 12));
		RbnLE.setText("LOW : HIGH");

		RbnBE = new JRadioButton();
		BngEndian.add(RbnBE);
		RbnBE.setBounds(188, 169, 104, 22);
		panel.add(RbnBE);
		RbnBE.setFont(new Font("Sans", Font.PLAIN, 12));
		RbnBE.setText("HIGH : LOW");

		rbn0x = new JRadioButton();
		rbn0x.setToolTipText("Modbus 0x Coil (Read-Write)");
		rbn0x.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				UpdateRbn();
			}
		});
		BngRegType.add(rbn0x);
		rbn0x.setBounds(10, 10, 140, 22);
		panel.add(rbn0x);
		rbn0x.setFont(new Font("Sans", Font.PLAIN, 12));
		rbn0x.setText("0X:Coil");

		rbn3x = new JRadioButton();
		rbn3x.setToolTipText("Modbus 3x Input Register(s) (Read-Only)");
		rbn3x.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				UpdateRbn();
			}
		});
		BngRegType.add(rbn3x);
		rbn3x.setBounds(10, 75, 140, 22);
		panel.add(rbn3x);
		rbn3x.setFont(new Font("Sans", Font.PLAIN, 12));
		rbn3x.setText("3X:Input Reg");

		rbn4x = new JRadioButton();
		// 4x is selected at start, which matches the register label and writable WRITE that
		// UpdateRbn gives 4x.
		rbn4x.setSelected(true);
		rbn4x.setToolTipText("Modbus 4x Holding Register(s) (Read-Write)");
		BngRegType.add(rbn4x);
		rbn4x.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				UpdateRbn();
			}
		});
		rbn4x.setBounds(10, 106, 140, 22);
		panel.add(rbn4x);
		rbn4x.setFont(new Font("Sans", Font.PLAIN, 12));
		rbn4x.setText("4X:Holding Reg");

		RbnScaled = new JRadioButton();
		RbnScaled.setToolTipText("BAS Modbus Register with User Scaling (Read-Write)");
		RbnScaled.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				UpdateRbn();
			}
		});
		BngRegType.add(RbnScaled);
		RbnScaled.setBounds(10, 172, 140, 22);
		panel.add(RbnScaled);
		RbnScaled.setFont(new Font("Sans", Font.PLAIN, 12));
		RbnScaled.setText("Scaled");

		SepVert = new JSeparator();
		SepVert.setOrientation(SwingConstants.VERTICAL);
		SepVert.setBounds(159, 0, 11, 207);
		panel.add(SepVert);

		panel.add(Lbl32BitFormat);
		Lbl32BitFormat.setFont(new Font("Dialog", Font.PLAIN, 12));
		Lbl32BitFormat.setText("32-Bit Format");
		Lbl32BitFormat.setBounds(188, 10, 104, 14);

		panel.add(Lbl32BitEndian);
		Lbl32BitEndian.setFont(new Font("Dialog", Font.PLAIN, 12));
		Lbl32BitEndian.setText("32-Bit Endian");
		Lbl32BitEndian.setBounds(188, 107, 104, 14);
		// The 1x button is grouped with the other register types, so UpdateRbn sees exactly one
		// type selected.
		panel.add(rbn1x);
		rbn1x.setToolTipText("Modbus 1x Input (Read-Only)");
		rbn1x.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				UpdateRbn();
			}
		});
		BngRegType.add(rbn1x);
		rbn1x.setFont(new Font("Dialog", Font.PLAIN, 12));
		rbn1x.setText("1X:Input Coil");
		rbn1x.setBounds(10, 40, 140, 22);

		ckb32bit = new JCheckBox("32-bit");
		ckb32bit.setToolTipText("Two Modbus Registers used as one value");
		ckb32bit.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Toggles only the option buttons; UpdateRbn is not called, so WRITE is left as it
				// is.
				if( ckb32bit.isSelected() ) Show32( true );
				else Show32( false );
			}
		});
		ckb32bit.setFont(new Font("Dialog", Font.PLAIN, 12));
		ckb32bit.setBounds(10, 137, 140, 23);
		panel.add(ckb32bit);

		LblConnect = new JLabel();
		LblConnect.setFont(new Font("Dialog", Font.PLAIN, 12));
		LblConnect.setText("Connect Status");
		LblConnect.setBounds(10, 48, 122, 14);
		add(LblConnect);

		EbConnect = new JTextField();
		EbConnect.setText("Not Connected");
		EbConnect.setEditable(false);
		EbConnect.setBounds(10, 68, 125, 25);
		add(EbConnect);

	}

	/*
	 *
	 * Connect Task to maintain the Modbus Connection
	 *
	 */
	public class ConnectTask extends SwingWorker<Void, Void> {

		/**
		 * Loops until Destroy clears applet_running, trying to reconnect whenever the link is
		 * down, then returns null as Void requires.
		 */
		@Override public Void doInBackground() { 

			while( applet_running ) {

				// Connect to target
				if (!comBas.IsConnected()) {
					// Uses the address from the most recent Connect call, on the same port as
					// Connect.
					comBas.Connect(hostAddress, 502, 3);
					if (comBas.IsConnected() ) {
						// These Swing calls run on the event dispatch thread; UpdateRbn keeps
						// WRITE disabled for the read-only inputs (1x, 3x).
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								EbAddress.setEditable(true);
								EbRegister.setEditable(true);
								EbValue.setEditable(true);
								BnRead.setEnabled(true);
								UpdateRbn();
								EbConnect.setText("Connected to target");
							}
						});
					}
				}

				// Wait for a while 
				try {
					// The 2-second pause sets the retry rate and also how long Destroy may wait
					// for the loop to end.
					Thread.sleep(2000);
				}
				catch( InterruptedException e ) {}
			}
			// Closes a link that was made again after Destroy disconnected.
			comBas.Disconnect();
			return null;
		}

	}
}
