package modbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import IPC.Mutex;

//======================================================
// Modbus TCP client: one request at a time on one socket
//======================================================
public class mod {

	/**
	 * A 32-bit value held in two consecutive registers.
	 */
	public static class regOp32 {
		public boolean float_op = false;	// f holds the value, else i
		public boolean big_endian = false;	// HIGH : LOW, the first register is the high word
		public boolean input_reg = false;	// 3X input registers (function 4), else holding (function 3)
		public float f;
		public int i;
	}

	/**
	 * Modbus exception replies by code, and every other failure.
	 */
	public enum err {
		ILLEGAL_FUNCTION( 1, "ERROR: Illegal function" ),
		ILLEGAL_DATA_ADDRESS( 2, "ERROR: Illegal data address" ),
		ILLEGAL_DATA_VALUE( 3, "ERROR: Illegal data value" ),
		ILLEGAL_OBJECT_INSTANCE( 4, "ERROR: Illegal object instance" ),
		COMM_ERROR( -1, "ERROR: Communication failure" );

		private final int code;
		private final String text;

		err( int code, String text ) {
			this.code = code;
			this.text = text;
		}

		public String getText() {
			return( text );
		}

		public static err getObj( String text ) {
			for( err e : values() ) {
				if( e.text.equals(text) ) return( e );
			}
			// Any text that matches no constant gives COMM_ERROR, and so does null.
			return( COMM_ERROR );
		}
	}

	public static class device {

		// Taken by Connect, Disconnect and every request, so the reconnect task and the
		// Swing thread never interleave on the socket.
		private Mutex lock = new Mutex();
		/**
		 * Volatile because IsConnected takes no lock and must see a Close done on another thread.
		 */
		private volatile Socket sock;
		private DataInputStream in;
		private DataOutputStream out;
		private int trans_id = 0;

		/**
		 * Never throws; on failure IsConnected() stays false.
		 * @param timeout Seconds, for the connect and for each reply
		 */
		public void Connect( String host, int port, int timeout ) {
			lock.Lock();
			try {
				// Releases any earlier socket first, so connecting again never leaves the old one
				// open.
				Close();
				sock = new Socket();
				// Seconds to milliseconds: 3 gives 3000 ms. setSoTimeout below bounds each reply
				// read by the same amount.
				sock.connect(new InetSocketAddress(host, port), timeout * 1000);
				sock.setSoTimeout(timeout * 1000);
				in = new DataInputStream(sock.getInputStream());
				out = new DataOutputStream(sock.getOutputStream());
			}
			catch( Exception e ) {
				// Any failure, an unknown host included, leaves sock null, and IsConnected then
				// reports false.
				Close();
			}
			finally {
				lock.Release();
			}
		}

		public void Disconnect() {
			lock.Lock();
			try {
				Close();
			}
			finally {
				lock.Release();
			}
		}

		public boolean IsConnected() {
			// The field is read once, so a Close on another thread between the null check and
			// isConnected cannot cause a NullPointerException.
			Socket s = sock;
			return( s != null && s.isConnected() );
		}

		private void Close() {
			if( sock != null ) {
				try {
					sock.close();
				}
				catch( IOException e ) {}
				sock = null;
			}
		}

		/**
		 * Sends one PDU and returns the reply's PDU after its function code.
		 */
		private ByteBuffer Request( int slv, ByteBuffer pdu ) throws IOException {
			lock.Lock();
			try {
				if( sock == null ) throw new IOException("ERROR: Not connected");
				// Wraps from 65535 to 0 so it fits the two-byte field.
				trans_id = (trans_id + 1) & 0xFFFF;
				out.writeShort(trans_id);
				out.writeShort(0);
				// The MBAP length counts the unit id byte plus the PDU, so a 5-byte read PDU gives
				// 6.
				out.writeShort(pdu.capacity() + 1);
				out.writeByte(slv);
				out.write(pdu.array());
				out.flush();

				in.readUnsignedShort();		// transaction id
				in.readUnsignedShort();		// protocol id
				byte[] rsp = new byte[in.readUnsignedShort()];
				in.readFully(rsp);
				// rsp[0] is the unit id and rsp[1] the function code. The high bit of the function
				// code marks an exception reply, with its code in rsp[2].
				if( (rsp[1] & 0x80) != 0 ) {
					int code = rsp[2] & 0xFF;
					for( err e : err.values() ) {
						if( e.code == code ) throw new IOException(e.getText());
					}
					throw new IOException("ERROR: Modbus exception " + code);
				}
				// Skips the unit id and the function code. The buffer still wraps the whole array,
				// so its position starts at 2.
				return( ByteBuffer.wrap(rsp, 2, rsp.length - 2) );
			}
			catch( EOFException e ) {
				throw new IOException("ERROR: Connection closed by target");
			}
			finally {
				lock.Release();
			}
		}

		/**
		 * Reads count coils, inputs or registers; the data follows the byte count.
		 */
		private ByteBuffer Read( int slv, int fn, int reg, int count ) throws IOException {
			ByteBuffer pdu = ByteBuffer.allocate(5);
			pdu.put((byte)fn).putShort((short)reg).putShort((short)count);
			ByteBuffer data = Request( slv, pdu );
			// Skips the byte count that starts every read reply.
			data.get();
			return( data );
		}

		private void Write( int slv, int fn, int reg, int val ) throws IOException {
			ByteBuffer pdu = ByteBuffer.allocate(5);
			pdu.put((byte)fn).putShort((short)reg).putShort((short)val);
			Request( slv, pdu );
		}

		public int ReadCoil( int slv, int reg ) throws IOException {
			// Only one coil was asked for, so only bit 0 of the first data byte counts.
			return( Read( slv, 1, reg, 1 ).get() & 1 );
		}

		public int ReadInp( int slv, int reg ) throws IOException {
			return( Read( slv, 2, reg, 1 ).get() & 1 );
		}

		public int ReadReg16( int slv, int reg, regOp32 rp ) throws IOException {
			// Read as unsigned, so 0xFFFE gives 65534, not -2.
			return( Read( slv, rp.input_reg ? 4 : 3, reg, 1 ).getShort() & 0xFFFF );
		}

		/**
		 * The Scaled register, as decimal text.
		 */
		public String ReadRegStr( int slv, int reg ) throws IOException {
			return( Integer.toString( ReadReg16( slv, reg, new regOp32() ) ) );
		}

		public void ReadRegPair( int slv, int reg, regOp32 rp ) throws IOException {
			ByteBuffer data = Read( slv, rp.input_reg ? 4 : 3, reg, 2 );
			int first = data.getShort() & 0xFFFF;
			int second = data.getShort() & 0xFFFF;
			// When big_endian is false, registers holding 1010 then 1011 give (1011 << 16) | 1010.
			int bits = rp.big_endian ? (first << 16) | second : (second << 16) | first;
			if( rp.float_op ) rp.f = Float.intBitsToFloat(bits);
			else rp.i = bits;
		}

		public void WriteCoil( int slv, int reg, int val ) throws IOException {
			// Function 5 takes only 0xFF00 for on and 0x0000 for off, so any non-zero val is on.
			Write( slv, 5, reg, val != 0 ? 0xFF00 : 0x0000 );
		}

		public void WriteReg16( int slv, int reg, int[] vals, int count ) throws IOException {
			// Function code, address, count and byte count take 6 bytes, then two per register.
			// vals must hold at least count entries.
			ByteBuffer pdu = ByteBuffer.allocate(6 + 2 * count);
			pdu.put((byte)16).putShort((short)reg).putShort((short)count).put((byte)(2 * count));
			for( int n=0;n<count;n++ ) pdu.putShort((short)vals[n]);
			Request( slv, pdu );
		}

		public void WriteRegPair( int slv, int reg, regOp32 rp ) throws IOException {
			int bits = rp.float_op ? Float.floatToIntBits(rp.f) : rp.i;
			// >>> keeps sign bits out of high. -2.5f is 0xC0200000, which gives high 0xC020 and
			// low 0.
			int high = bits >>> 16;
			int low = bits & 0xFFFF;
			WriteReg16( slv, reg, rp.big_endian ? new int[] { high, low } : new int[] { low, high }, 2 );
		}

		/**
		 * The Scaled register, from its text.
		 */
		public void WriteReg( int slv, int reg, String text ) throws IOException {
			// Integer.decode accepts 0x, # and leading-zero octal, so "0x20" writes 32. Bad text
			// throws NumberFormatException, not IOException, and only the low 16 bits are sent.
			Write( slv, 6, reg, Integer.decode(text) );
		}
	}
}
