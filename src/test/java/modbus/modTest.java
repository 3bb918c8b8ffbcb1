/*
 * Checks two rules of mod against a j2mod device: the register order and bit layout WriteRegPair
 * puts on the wire, and how err.getObj maps text back to a constant.
 */
package modbus;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

import com.ghgande.j2mod.modbus.procimg.ProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;

import stub.ModbusDevice;

/**
 * The rules that would go wrong silently, against the stand-in device on a free port.
 */
public class modTest {

	@Test
	public void pairWordOrderAndFloatBitsOnTheWire() throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing the socket lets the device take it.
		try( ServerSocket s = new ServerSocket(0) ) {
			port = s.getLocalPort();
		}
		ModbusSlave slave = ModbusDevice.Start(port);
		try {
			ProcessImage image = slave.getProcessImage(1);
			mod.device dev = new mod.device();
			dev.Connect("127.0.0.1", port, 3);
			mod.regOp32 rp = new mod.regOp32();

			rp.i = 0x12345678;
			dev.WriteRegPair(1, 40, rp);
			// Low word first by default: 0x12345678 puts 0x5678 in register 40.
			assertEquals(0x5678, image.getRegister(40).getValue());
			assertEquals(0x1234, image.getRegister(41).getValue());

			rp.float_op = true;
			rp.big_endian = true;
			rp.f = -2.5f;
			dev.WriteRegPair(1, 40, rp);
			// -2.5f has bits 0xC0200000; high word first puts 0xC020 in register 40.
			assertEquals(0xC020, image.getRegister(40).getValue());
			assertEquals(0x0000, image.getRegister(41).getValue());
			dev.Disconnect();
		}
		finally {
			slave.close();
		}
	}

	@Test
	public void errTextMapsBackToItsConstantAndAnyOtherToTheFailure() {
		for( mod.err e : mod.err.values() ) {
			assertEquals(e, mod.err.getObj(e.getText()));
		}
		assertEquals(mod.err.COMM_ERROR, mod.err.getObj("Connection reset"));
		// null equals no constant's text, so it falls back to COMM_ERROR too.
		assertEquals(mod.err.COMM_ERROR, mod.err.getObj(null));
	}
}
