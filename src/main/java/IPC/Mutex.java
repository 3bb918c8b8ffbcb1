/*
 * Lets one caller hold the lock at a time: Lock waits on the object's monitor until Release clears
 * the flag and wakes one waiter.
 */
package IPC;

//======================================================
// General synchronizer class
//======================================================
public class Mutex {

	boolean locked = false;

	public synchronized void Lock() {
		if( !locked ) { locked = true; return; }
		while( locked ) {
			try {
				wait();
			}
			catch( Exception e ) {}
		}
		locked = true;
	}

	public synchronized void Release() {
		locked = false;
		notify();
	}
}
