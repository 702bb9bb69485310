/*
 * Plays the phone side of a hands-free AT exchange over RFCOMM to get a battery level from a
 * bonded headset. connect checks the adapter and the bond on a worker thread, opens the socket
 * under a 5 s watchdog and starts ReaderLoop, which feeds each received line to handleLine.
 * handleLine answers setup commands with canned replies and OK until a CSRBATT or IPHONEACCEV line
 * yields a level. close ends a session with onFinished for code 0 or onError for another code: 6
 * no adapter, 7 adapter not on, 8 not bonded, 9 socket, stream or thread failure, 1 connect
 * failure or ERROR.
 */
package blue.music.com.mag.btmusic.batt.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import blue.music.com.mag.btmusic.MainActivity;
import blue.music.com.mag.btmusic.model.device.BtDeviceState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RfcommHeadsetClient {
	/**
	 * Static gate shared by all clients. connect clears it, and no further connect proceeds until
	 * that session ends in close, or an ERROR, CSRBATT or IPHONEACCEV line sets it true again.
	 */
	public static boolean enabled = true;
	/**
	 * Set while this client's session holds the gate.
	 */
	private boolean holdsGate;
	/**
	 * A static flag raised before socket.connect and lowered after it succeeds; the 5 s watchdog
	 * closes the session only while it is still true.
	 */
	private static boolean connecting = true;
	/**
	 * Session timeout, posted on the main looper 14 s after the first non-empty line.
	 */
	Runnable timeoutTask;
	/**
	 * While this is true, write sends nothing; close sets it, and connect clears it once an
	 * adapter is found.
	 */
	public boolean disconnected = true;
	static boolean dataReceived;
	Thread readerThread = null;
	/**
	 * Built during field initialization, so the ReaderLoop constructor's nulling of the socket and
	 * streams runs before the constructor body. The same task is reused by every reader thread
	 * this client starts.
	 */
	Runnable readerTask = new ReaderLoop(this);
	private BluetoothAdapter adapter = null;
	private BluetoothSocket socket = null;
	private InputStream inputStream;
	private OutputStream outputStream = null;
	private BtDeviceState device;
	private BatteryCallback listener;
	private String deviceName;
	private Looper looper;
	private Handler handler;

	/**
	 * Only the listener is kept; context and showDebug are not stored.
	 */
	RfcommHeadsetClient(Context context, boolean showDebug, BatteryCallback listener) {
		this.listener = listener;
	}

	// Collects the numbers of the line; the third one is the battery level
	private int parseBatteryLevel(String data) {
		// Digits build up the current number and any other byte ends it, so
		// "AT+IPHONEACCEV=2,1,7,2,0" yields 2,1,7,2,0. The third number, 7, gives (7+1)*10 = 80,
		// which is reported and returned. With fewer than three numbers, max stays 0 and 10 is
		// reported.
		int[] values = new int[16];
		boolean inNumber = false;
		int valuesCount = 0;
		int max = 0;

		for (byte c : data.getBytes(StandardCharsets.US_ASCII)) {
			if (c >= '0' & c <= '9') {
				if (inNumber) {
					// Steps back to the number being built so the next digit extends it: '1'
					// followed by '2' gives 12.
					valuesCount--;
					values[valuesCount] = values[valuesCount] * 10 + (c - '0');
				} else {
					values[valuesCount] = c - '0';
				}
				valuesCount++;
				inNumber = true;
			} else {
				inNumber = false;
			}
		}

		try {
			for (int i = 0; i < valuesCount; i++) {
				switch (i) {
					case 0:
						int bat = values[i];
						break;
					case 1:
						int usb = values[i];
						break;
					case 2:
						max = values[i];
						break;
					case 3:
						int usbMax = values[i];
						break;
					case 4:
						int dock = values[i];
						break;
					case 5:
						int dockMax = values[i];
						break;
					case 6:
						int voltage = values[i];
						break;
				}
			}

			listener.onLevelRead(device, ((max + 1) * 10));
			return max * 10 + 10;
		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace();
		}
		return 99;
	}

	public void handleLine(String line) {
		// Blank lines, such as those between CRLF-framed commands, are skipped without a reply.
		if (line.equals(""))
			return;

		// The first non-empty line while MainActivity.isStarted is false arms a 14 s timeout. If
		// the session is still marked started when it fires, it answers OK and closes with code 0,
		// which reports onFinished.
		if (!MainActivity.isStarted) {
			MainActivity.isStarted = true;

			looper = Looper.getMainLooper();
			handler = new Handler(looper);

			timeoutTask = new Runnable() {
				@Override
				public void run() {
					if (MainActivity.isStarted) {
						looper = null;
						send("OK");
						MainActivity.isStarted = false;
						close(0);
					}
				}
			};

			handler.postDelayed(timeoutTask, 14000);
		}

		// Branches that do not return fall through to the plain OK at the end, so each command
		// gets its specific reply followed by OK.
		if (line.contains("BRSF")) {
			listener.onProgress(device, 70);
			send("+BRSF: 0");
		} else if (line.contains("CIND=?")) {
			send("+CIND:=?");
			// Advertises battchg as the fifth indicator, with a range of 0-5.
			send("+CIND:(\"service\",(0-1)),(\"callheld\",(0-2)),(\"call\",(0-1)),(\"callsetup\",(0-3)),(\"battchg\",(0-5)),(\"signal\",(0-5)),(\"roam\",(0-1))");
		} else if (line.contains("CIND?")) {
			send("+CIND:0,0,0,0,0,0,0");
		} else if (line.contains("CMER") || line.contains("CHLD=?")) {
			// answered with the plain OK below
		} else if (line.contains("AT+APLSIRI?")) {
			send("+APLSIRI:0");
		} else if (line.contains("BTRH=?") || line.contains("BTRH?") || line.contains("CLCC") || line.contains("CLIP")) {
			// answered with the plain OK below
		} else if (line.contains("BIA")) {
			send("+CIEV: 2,1");
		} else if (line.contains("XAPL")) {
			send("+XAPL=iPhone,7");
		} else if (line.contains("XEVENT") || line.contains("VGS") || line.contains("VGM")) {
			// answered with the plain OK below
		} else if (line.contains("NREC=")) {
			send("+NREC:0");
		} else if (line.contains("CCWA=")) {
			// answered with the plain OK below
		} else if (line.contains("ERROR")) {
			// Also reached when readLine throws, since the reader substitutes "ERROR". This branch
			// reopens the gate, reports an error and ends with progress -1.
			enabled = true;
			listener.onProgress(device, 0);

			looper = null;

			handler = null;

			send("AT+RESET");
			send("OK");
			close(1);
			listener.onProgress(device, -1);
			return;
		} else if (line.contains("CSRSF")) {
			// Echoes the headset's value after '=' and then queries CSRBATT. A line without '='
			// throws out of handleLine, and ReaderLoop then resets the client.
			send("+CSRSF:" + line.split("=")[1]);
			send("+CSRBATT?");
		} else if (line.contains("CSRBATT")) {
			listener.onProgress(device, 90);
			send("OK");
			close(0);
			enabled = true;
			// For example, "AT+CSRBATT=7" gives (7+1)*10 = 80. close runs first, so the listener
			// sees onFinished before onLevelRead.
			int level = (Integer.valueOf(line.split("=")[1]) + 1) * 10;
			listener.onLevelRead(device, level);
			return;
		} else if (line.contains("IPHONEACCEV")) {
			listener.onProgress(device, 90);
			send("OK");
			parseBatteryLevel(line);
			close(0);

			// Cancels the 14 s timeout so that it cannot close the session again later.
			try {
				if (handler != null)
					handler.removeCallbacks(timeoutTask);
			} catch (Exception e) {
				e.printStackTrace();
			}

			MainActivity.isStarted = false;
			enabled = true;
			try {
				inputStream = null;
				outputStream = null;
				socket.close();
				socket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		send("OK");
	}

	public void write(String message, boolean cr) {
		try {
			// Writes only while connected with an open output stream; otherwise the message is
			// dropped without notice. Any failure marks the client disconnected and resets it,
			// which closes with code 0.
			if (!disconnected && socket.isConnected() && outputStream != null) {
				String command = message;
				if (cr) {
					// With cr set, "OK" goes out as "\r\nOK\r\n", encoded in the platform default
					// charset.
					command = "\r\n" + command + "\r\n";
				}
				try {
					outputStream.write(command.getBytes());
				} catch (Throwable t) {
					disconnected = true;
					reset();
				}
			}
		} catch (Throwable v) {
			disconnected = true;
			reset();
		}
	}

	public void send(String command) {
		write(command, true);
	}

	/**
	 * Can be called repeatedly, but each call notifies the listener again: error 0 means
	 * onFinished, and any other code means onError.
	 */
	public synchronized void close(int error) {
		disconnected = true;
		// Only the client that took the gate in connect reopens it, so closing a client that never
		// connected leaves another session's gate alone.
		if (holdsGate) {
			holdsGate = false;
			enabled = true;
		}
		if (outputStream != null) {
			try {
				outputStream.flush();
			} catch (Throwable ignored) {
			}
			try {
				outputStream.close();
			} catch (Throwable ignored) {
			}
			outputStream = null;
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Throwable ignored) {
			}
			try {
				inputStream.close();
			} catch (Throwable ignored) {
			}
			inputStream = null;
		}
		if (readerThread != null) {
			try {
				// The streams are already closed by this point, so a blocked readLine fails and
				// ReaderLoop reaches its interrupt check.
				readerThread.interrupt();
				readerThread = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (socket != null) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				SystemClock.sleep(10);
				socket.close();
				inputStream = null;
			} catch (Throwable ignored) {

			}
		}
		if (error != 0) {
			listener.onError(device, error);
		} else {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				SystemClock.sleep(10);
				socket.close();
				socket = null;
				inputStream = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}

			listener.onFinished(device);
		}
	}

	public void reset() {
		close(0);
	}

	@SuppressLint("NewApi")
	public synchronized void connect(final BtDeviceState device, final UUID uuid) {
		// Starts with close(0), which ends any earlier session and also reports onFinished for the
		// previous device, or for null on a first call.
		close(0);

		this.device = device;

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		// Returns without any callback when another session holds the gate.
		if (!enabled) {
			return;
		}
		enabled = false;
		holdsGate = true;
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Runs on a new thread, and each failed precondition closes with its own
						// code, which releases the gate.
						adapter = BluetoothAdapter.getDefaultAdapter();
						if (adapter == null) {
							close(6);
							return;
						}
						disconnected = false;
						listener.onProgress(device, 20);
						if (!adapter.isEnabled()) {
							close(7);
							return;
						}
						int step = adapter.getState();
						if (step == BluetoothAdapter.STATE_TURNING_ON) {
							close(7);
							return;
						}
						if (step != BluetoothAdapter.STATE_ON) {
							close(7);
							return;
						}
						deviceName = device.getName();
						if (device.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
							close(8);
							return;
						}
						try {
							// The insecure socket is tried first and the secured one only if the
							// first comes back null; an exception leaves socket null instead,
							// which ends with code 9.
							socket = device.getDevice().createInsecureRfcommSocketToServiceRecord(uuid);
							if (socket == null) {
								socket = device.getDevice().createRfcommSocketToServiceRecord(uuid);
							}
						} catch (Exception e) {
							e.printStackTrace();
							socket = null;
						}
						SystemClock.sleep(10);

						if (socket == null) {
							close(9);
							return;
						}
						listener.onProgress(device, 25);

						// Gives up when the socket has not connected within the timeout
						connecting = true;
						Looper looper = Looper.getMainLooper();
						// Posted on the main looper 5000 ms ahead; it does nothing if connecting
						// has already been cleared after a successful connect.
						new Handler(looper).postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if (connecting) {
										connecting = false;
										socket.close();
										socket = null;
										close(0);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 5000);
						try {
							if (!socket.isConnected())
								socket.connect();
							else {
								// A socket that is already connected is closed and then connected
								// again.
								socket.close();
								socket.connect();
							}
							SystemClock.sleep(10);
						} catch (Exception e) {
							e.printStackTrace();

							if (socket != null)
								socket.close();
							// A failed connect is reported through onError, which reconnects the
							// headset profile that the reader dropped; close reopens the gate.
							connecting = true;
							close(1);
							return;
						}
						connecting = false;
						try {
							inputStream = socket.getInputStream();
							outputStream = socket.getOutputStream();
						} catch (Throwable e) {
							try {
								close(9);
							} catch (Throwable e2) {
								try {
									socket.close();
									close(9);
								} catch (Throwable e3) {
									try {
										close(9);
									} catch (Throwable e4) {
										close(9);
									}
								}
							}
							return;
						}
						try {
							// Interrupts any earlier reader thread before starting a new one on
							// the same ReaderLoop.
							if (readerThread != null) {
								try {
									readerThread.interrupt();
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
							readerThread = new Thread(readerTask);
							if (readerThread != null) {
								readerThread.start();
							}
						} catch (Throwable e) {
							close(9);
							return;
						}
					} catch (Throwable e) {
						close(9);
						return;
					}
				}
			}).start();

		} catch (Throwable e) {
			close(9);
		}
	}

	/**
	 * Runs on readerThread, reading CRLF-terminated lines from the socket and passing each to
	 * handleLine until it is interrupted or a failure resets the client.
	 */
	class ReaderLoop implements Runnable {
		final RfcommHeadsetClient client;

		ReaderLoop(RfcommHeadsetClient rfcommHeadsetClient) {
			// This constructor runs during the client's field initialization, so it sets the
			// priority of the constructing thread, not the reader's.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			client = rfcommHeadsetClient;
			inputStream = null;
			outputStream = null;
			socket = null;
		}

		@Override
		public void run() {
			String line;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				while (true) {
					SystemClock.sleep(5);
					try {
						line = null;
						try {
							// A read failure closes the session, and "ERROR" is then handled,
							// which reports error 1 and progress -1.
							line = reader.readLine();
						} catch (Exception e) {
							e.printStackTrace();
							line = "ERROR";
							client.close(0);
						}
						if (line != null) {
							dataReceived = false;
							client.handleLine(line);
						} else {
							// readLine returns null at end of stream, and "OK" is handled in its
							// place. That only answers OK, which is dropped once disconnected, so
							// the loop keeps polling every 5 ms until it is interrupted.
							client.handleLine("OK");
						}
					} catch (Throwable e) {
						// A Throwable from handleLine ends the loop: it closes with code 0 if the
						// thread was interrupted, and resets the client otherwise.
						if (Thread.interrupted()) {
							client.close(0);
							return;
						}
						client.disconnected = true;
						client.reset();
						return;
					}
					if (Thread.interrupted()) {
						client.close(0);
						return;
					}
				}
			} catch (Throwable e) {
				client.disconnected = true;
				client.reset();
			}
		}
	}
}
