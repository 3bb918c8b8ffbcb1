package stub;

import java.net.InetAddress;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

//======================================================
// Stand-in for the Modbus TCP device: j2mod's TCP slave on 127.0.0.1, slave address 1.
// Coils 0-99 off, discrete input n on for odd n, input register n holds 1000 + n,
// holding registers 0-99 hold 0. A number past 99 gets Illegal Data Address.
//======================================================
public class ModbusDevice {

	public static ModbusSlave Start( int port ) throws Exception {
		SimpleProcessImage image = new SimpleProcessImage(1);
		for( int n=0;n<100;n++ ) {
			image.addDigitalOut(new SimpleDigitalOut(false));
			image.addDigitalIn(new SimpleDigitalIn(n % 2 == 1));
			image.addInputRegister(new SimpleInputRegister(1000 + n));
			image.addRegister(new SimpleRegister(0));
		}
		ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName("127.0.0.1"), port, 5, false);
		slave.addProcessImage(1, image);
		slave.open();
		return( slave );
	}

	public static void main( String[] args ) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 502;
		Start( port );
		System.out.println("Modbus device listening on 127.0.0.1:" + port + ", slave address 1");
		Thread.currentThread().join();
	}
}
