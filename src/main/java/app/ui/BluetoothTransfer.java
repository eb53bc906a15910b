/*
 * Runs one Bluetooth RFCOMM session on its own thread, either as a listening receiver or as a
 * connecting sender, chosen by serverMode before start(). The sender either streams a raw file or
 * starts a bookmark sync handshake: it sends a header and a length-prefixed digest, reads back a
 * length-prefixed list of registration dates chosen by the peer, and hands the matching bookmarks
 * to a UI task along with the still-open output stream. The receiver answers that handshake and
 * then appends every following byte to receiveFile until the connection drops. State changes and
 * progress texts reach the UI as handler messages.
 */
package app.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BluetoothTransfer extends Thread {
	/**
	 * Connection state as used here: 0 before any session, 1 while listening or after a failure or
	 * disconnect, 2 while connecting, 3 once connected; it is written only through setState2.
	 */
	public int state;
	public int sendMode;		// 1:ブックマーク差分送信、それ以外:ファイル送信
	public BluetoothDevice device;
	public File sendFile;
	public File receiveFile;	
	public BluetoothSocket socket;
	public BluetoothServerSocket serverSocket = null;
	public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	public final androidx.appcompat.app.ProgressHandler handler;
	public BluetoothStateRunnable errorCallback;
	public BluetoothStateRunnable successCallback;
	public final BluetoothAct activity;
	public boolean serverMode;
	/**
	 * Reset to 0 at the start of each receive and set to 1 only when the peer's first four bytes
	 * matched BluetoothAct.header.
	 */
	public int handshakeOk;
	/**
	 * Set true when run() starts and cleared when the listening socket cannot be created, which
	 * ends the server retry loop.
	 */
	public volatile boolean running;

	public static final UUID SPP_UUID = UUID.fromString("c09eed92-97ae-11e2-8b34-000874e193ca");

	public BluetoothTransfer(BluetoothAct activity, androidx.appcompat.app.ProgressHandler handler) {
		this.handler = handler;
		// In state 0 the accept switch in receiveFile closes any incoming socket instead of taking
		// it.
		this.state = 0;
		this.activity = activity;
	}

	// ソケット群を解放
	public final void closeSockets() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				BluetoothAct.log("close() of connect socket failed:" + e);
			}
		}
		if (serverSocket != null) {
			try {
				// close() の呼び出しにより、accept() のIOExceptionが発生するはず
				serverSocket.close();
			} catch (IOException e) {
				BluetoothAct.log("close() of server socket failed:" + e);
			}
		}
	}

	// リモートデバイスに接続し、sendFileかブックマークの登録日を送信する。
	// falseが返った場合、呼び出し側でクローズする・通知する必要あり
	public final boolean connectAndSend(BluetoothDevice device, File sendFile) throws IOException {
		// Get a BluetoothSocket for a connection with the given
		// BluetoothDevice
		BluetoothAct.log("connect to: " + device);
		// Entering state 2 before the blocking connect lets the UI show progress while it waits.
		setState2(2);
		BluetoothSocket mSocket = socket = device.createRfcommSocketToServiceRecord(SPP_UUID);

		// This is a blocking call and will only return on a successful
		// connection or an exception
		bluetoothAdapter.cancelDiscovery();
		try {
			mSocket.connect();
		} catch (IOException e) {
			// A failed connect drops back to state 1, closes the half-made socket and rethrows, so
			// run() calls errorCallback.
			setState2(1);

			try {
				mSocket.close();
			} catch (IOException e2) {
				BluetoothAct.log("unable to close() socket during connection failure" + e2);
			}
			throw e;
		}

		BluetoothAct.log("connected");

		// Send the name of the connected device back to the UI Activity
		Message msg = handler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		// Message 4 carries the peer's name under "device_name", posted before the state becomes
		// 3.
		handler.sendMessage(msg);

		setState2(3);

		OutputStream tmpOut;
		// Get the BluetoothSocket input and output streams
		try {
			tmpOut = mSocket.getOutputStream();
		} catch (IOException e) {
			BluetoothAct.log("temp sockets not created:" + e);
			throw e;
		}
		OutputStream outStream = tmpOut;
		
		final int BUFF_SIZE_STEP = 1024;
		byte[] buff = new byte[BUFF_SIZE_STEP];
		
		// A null file selects the bookmark sync path, which run() uses when sendMode is 1.
		if (sendFile == null) {
			// 送信側
			String res;
			try {
				SharedPreferences pref = activity.getSharedPreferences(
						"bttha", Context.MODE_PRIVATE);
				// ヘッダを送る -> バージョン確認 -> 登録日を送る -> 編集ありを受け取る -> 適用する、という流れ
				String dates = BookmarkStorage.buildSyncDigest(activity, pref.getBoolean("P3", true));
				// Outgoing frame: 4 header bytes, a 4-byte length written by
				// TrackStore.writeInt32Alt, then the digest bytes; the receiver reads the length
				// at offset 4 and the payload from offset 8.
				outStream.write(BluetoothAct.header, 0, 4);
				byte[] buffw2 = dates.getBytes();
				byte[] buffw3 = new byte[4];
				TrackStore.writeInt32Alt(buffw3, buffw2.length, 0);
				outStream.write(buffw3, 0, buffw3.length);
				outStream.write(buffw2, 0, buffw2.length);
				outStream.flush();

				// 編集ありの登録日リストを受け取る。
				{
					InputStream tmpIn = mSocket.getInputStream();

					// Read bytes from the InputStream, until no more data.
					ByteArrayOutputStream buffer0 = new ByteArrayOutputStream();
					int recvSize = -1;
					// Reads are accumulated because one read may return only part of the reply, or
					// the length prefix and payload together.
					while (true) {
						int bytes = tmpIn.read(buff);
						if (bytes < 0) {
							throw new IOException("end of stream");
						}
						buffer0.write(buff, 0, bytes);

						// The reply has no header, so its length prefix sits at offset 0 and the
						// text starts at offset 4.
						if (recvSize < 0 && buffer0.size() >= 4) {
							// バージョン不一致はここで判定不要
							recvSize = TrackStore.readInt32(buffer0.toByteArray(), 0);
							BluetoothAct.log("recvSize=" + recvSize);
							if (recvSize < 0) {
								throw new IOException("invalid size:" + recvSize);
							}
						}

						BluetoothAct.log("totalSize:" + buffer0.size());

						// For example, recvSize 10 completes once at least 14 bytes have arrived,
						// and bytes 4 to 13 become res.
						if (recvSize >= 0 && buffer0.size() - 4 >= recvSize) {
							byte[] buffr0 = buffer0.toByteArray();
							res = new String(buffr0, 4, recvSize);
							BluetoothAct.log("res=" + res);

							break;
						}
					}
				}
			} catch (IOException ee) {
				BluetoothAct.log("handshake failed:" + ee);
				throw ee;
			}

			// An empty reply means nothing to send: message 11 is posted, the sockets are closed
			// here, and true stops run() from calling successCallback or closing again.
			if (res.length() == 0) {
				// 受信側で差分なし。送信不要。
				handler.post(new DispatchTask2(11, this));
				closeSockets();
				return true;
			}

			// 受信側で変更ありの、登録日文字列のセットを作る
			HashMap<Integer, String[]> allbk = BookmarkStorage.loadBookmarkMap(activity);
			// HashSet lookup uses equals, so a point matches only when its boxed getTime() equals
			// a parsed value.
			Set<Object> regDatesSet = new HashSet<Object>();
			for (String d : res.split(",")) {
				regDatesSet.add(AppUtil.parseBase62(d));
			}
			// 該当するブックマークを集める
			HashMap<Integer, ArrayList<Waypoint>> bketsuPointes = new HashMap<Integer, ArrayList<Waypoint>>();
			for (Map.Entry<Integer, String[]> entry : allbk.entrySet()) {
				Integer ibookmarkId = entry.getKey();
				ArrayList<Waypoint> points = BookmarkStorage.loadPosList(activity, ibookmarkId);
				// Every point of every bookmark is checked, and a bookmark appears in the result
				// only if at least one of its points matched.
				for (Waypoint bkkhensyuOne2 : points) {
					if (regDatesSet.contains(bkkhensyuOne2.time.getTime())) {
						if (bketsuPointes.get(ibookmarkId) == null) {
							bketsuPointes.put(ibookmarkId, new ArrayList<Waypoint>());
						}
						bketsuPointes.get(ibookmarkId).add(bkkhensyuOne2);
					}
				}
			}

			// ダイアログ表示用の配列を作る
			{
				// The three arrays are filled in one pass over bketsuPointes, so index i describes
				// the same bookmark in each of them.
				String[] dlgitems = new String[bketsuPointes.size()];
				int cvtbookmarkid[] = new int[bketsuPointes.size()];
				boolean ischeckeds[] = new boolean[bketsuPointes.size()];
				{
					int idx = 0;
					for (Map.Entry<Integer, ArrayList<Waypoint>> entry : bketsuPointes
							.entrySet()) {
						cvtbookmarkid[idx] = entry.getKey();
						// A missing entry in allbk gives an empty name instead of failing; the
						// label reads as name, then the matched point count in parentheses.
						String[] n_p_z = allbk.get(entry.getKey());
						dlgitems[idx] = new StringBuilder()
								.append(n_p_z != null ? n_p_z[0] : "")
								.append(" (")
								.append(activity.getString(R.string.gdi_cntpoint,
										entry.getValue().size()))
								.append(")")
								.toString();
						// Every bookmark starts selected in the dialog.
						ischeckeds[idx] = true;
						idx++;
					}
				}

				// The output stream is handed to the UI task, so the socket must stay open;
				// returning true makes run() skip both successCallback and closeSockets.
				handler.post(new DialogOrRouteTask(
						this,
						dlgitems,
						ischeckeds,
						bketsuPointes,
						cvtbookmarkid,
						allbk,
						outStream,
						0));
				return true;
			}
		} else {
			// 生ファイルを送る
			sendRawFile(sendFile, outStream);
		}
		// Reached only after a raw file send, which has already closed the streams; false lets
		// run() report success.
		return false;
	}

	/** 接続を待ち受け、受信したデータを receiveFile に書き込む。 */
	public final void receiveFile(File receiveFile) throws IOException {
		setState2(1);

		// Listen for a server socket
		if (serverSocket == null) {
			try {
				serverSocket = bluetoothAdapter
						.listenUsingRfcommWithServiceRecord(
								"chizroid", SPP_UUID);
			} catch (IOException e) {
				BluetoothAct.log("bssocket failed:" + e);
				// Clearing running makes run() stop retrying instead of looping on a socket that
				// cannot be created.
				running = false;
				throw e;
			}
		}

		// Listen to the server socket if we're not connected
		if (socket == null) {
			BluetoothSocket acceptedSocket = null;
			while (state != 3) {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				try {
					// On Android a timed-out accept throws IOException, so a 3-second wait with no
					// peer ends this call and run() retries after a second.
					acceptedSocket = serverSocket.accept(3000/* millisec */);
				} catch (IOException e) {
					BluetoothAct.log("accept() failed:" + e);
					throw e;
				}

				if (acceptedSocket != null) {
					// Synchronized with setState2, so the state checked here cannot change until
					// the switch finishes.
					synchronized (this) {
						switch (state) {
						case 1:
						case 2:
							// Normal situation.
							// Receive the files

							// Send the name of the connected device back to the UI
							// Activity
							Message msg = handler.obtainMessage(4);
							Bundle bundle = new Bundle();
							bundle.putString("device_name",
									acceptedSocket.getRemoteDevice().getName());
							msg.setData(bundle);
							handler.sendMessage(msg);

							setState2(3);
							break;

						case 0:
						case 3:
							// Either not ready or already connected. Terminate new
							// socket.
							acceptedSocket.close();
							break;
						}
					}
				}
			}

			// The loop ends only in state 3, so this throws when state 3 was set without this loop
			// taking a socket.
			if (state == 3 && acceptedSocket != null) {
				socket = acceptedSocket;
			} else {
				throw new IllegalStateException("mState:" + state);
			}
		}

		// Get the BluetoothSocket input and output streams
		InputStream tmpIn;
		try {
			tmpIn = socket.getInputStream();
		} catch (IOException e) {
			BluetoothAct.log("temp sockets not created:" + e);
			throw e;
		}
		InputStream inStream = tmpIn;

		// 前回ファイルは削除
		final boolean b0 = receiveFile.delete();
		// The file is recreated by appending, so an old copy must be removed first or new data
		// would follow it.
		BluetoothAct.log("del:" + receiveFile.getAbsolutePath() + ":" + b0);

		final int BUFF_SIZE_STEP = 1024;
		byte[] buff = new byte[BUFF_SIZE_STEP];
		try {
			// 初回受信
			// Read bytes from the InputStream, until no more data.
			ByteArrayOutputStream buffer0 = new ByteArrayOutputStream();
			handshakeOk = 0;
			int recvSize = -1;
			boolean b1 = false;
			while (true) {
				int bytes = inStream.read(buff);
				if (bytes < 0) {
					throw new IOException("end of stream");
				}
				buffer0.write(buff, 0, bytes);

				// バージョン確認
				if (!b1 && buffer0.size() >= 4) {
					byte[] buffhd = buffer0.toByteArray();
					// Without the expected header the peer is treated as sending a plain file:
					// everything read so far is written out, and the loop below appends the rest.
					if (buffhd[0] != BluetoothAct.header[0]
							|| buffhd[1] != BluetoothAct.header[1]
							|| buffhd[2] != BluetoothAct.header[2]
							|| buffhd[3] != BluetoothAct.header[3]) {
						// バージョン不一致は、ファイルそのものとして受け取る
						BookmarkStorage.writeBytesToFile(receiveFile, buffhd, true);
						break;
					}
					handshakeOk = 1;
					b1 = true;
				}

				// With a matching header the length prefix sits at offset 4 and the digest text
				// starts at offset 8.
				if (recvSize < 0 && buffer0.size() >= 8) {
					recvSize = TrackStore.readInt32(buffer0.toByteArray(), 4);
					BluetoothAct.log("recvSize=" + recvSize);
					if (recvSize < 0) {
						throw new IOException("invalid size:" + recvSize);
					}
				}

				BluetoothAct.log("totalSize:" + buffer0.size());

				// For example, recvSize 20 completes once at least 28 bytes have arrived.
				if (recvSize >= 0 && buffer0.size() - 8 >= recvSize) {
					break;
				}
			}

			// b1 is true only when the header matched, so a plain file skips the reply step.
			if (b1) {
				byte[] buffres = buffer0.toByteArray();
				String res = new String(buffres, 8, recvSize);
				BluetoothAct.log("res=" + res);

				// 登録日
				String diffRegDates = BookmarkStorage.findRemoteNewer(activity, res);
				BluetoothAct.log("diffRegDates=" + diffRegDates);

				// 登録日の差分を送信する。
				byte[] buffw = diffRegDates.getBytes();
				OutputStream tmpOut = socket.getOutputStream();
				byte[] buffw2 = new byte[4];
				TrackStore.writeInt32Alt(buffw2, buffw.length, 0);
				tmpOut.write(buffw2, 0, buffw2.length);
				tmpOut.write(buffw, 0, buffw.length);
				tmpOut.flush();
			}
		} catch (IOException e) {
			BluetoothAct.log("handshake failed:" + e);
			try {
				socket.close();
			} catch (IOException e2) {
				BluetoothAct.log("close() of connect socket failed:" + e2);
			}
			// Clearing socket makes the next retry from run() go back to accept instead of reusing
			// this dead connection.
			socket = null;
			throw e;
		}

		// Keep listening to the InputStream while connected
		int tempSize = 0;
		int count = 0;
		try {
			while (true) {
				byte[] buff2;
				// Read from the InputStream
				int bytes = inStream.read(buff);
				if (bytes < 0) {
					throw new IOException("end of stream");
				}
				// writeBytesToFile writes a whole array, so a short read is copied into an array
				// of exact size; a 300-byte read becomes a 300-byte array.
				if (bytes < BUFF_SIZE_STEP) {
					// 終端付近
					buff2 = new byte[bytes];
					System.arraycopy(buff, 0, buff2, 0, bytes);
				} else {
					buff2 = buff;
				}
				
				BookmarkStorage.writeBytesToFile(receiveFile, buff2, true);
				
				tempSize += bytes;
				// Progress goes out on the 1st, 21st, 41st read and so on, as whole kilobytes:
				// 20480 bytes shows "20 KBytes".
				if (count++ % 20 == 0) {
					String sizeStr = tempSize / 1024 + " KBytes";
					Message mmsg2 = handler.obtainMessage(3);
					mmsg2.obj = sizeStr;
					handler.sendMessage(mmsg2);

					if (BluetoothAct.debugMode) {
						BluetoothAct.log("." + tempSize);
					}
				}
			}
		} catch (IOException e) {
			// The sender closes its socket when done, so a read error or end of stream is taken as
			// the normal end of the transfer.
			BluetoothAct.log("disconnected" + e);

			setState2(1);
			BluetoothAct.log("total:" + tempSize);

			// 切断による例外を受信完了とみなす
			BluetoothAct.log("server finish.");
		}
	}

	public final void sendRawFile(File sf,
			OutputStream mmOutStream) throws IOException {
		Handler hh = handler;
	
		final int BUFF_SIZE_STEP = 1024;
		byte[] buff = new byte[BUFF_SIZE_STEP];
		int tempSize = 0;
		int count = 0;
		// Integer division, so a file under 1024 bytes shows a total of 0.
		int file_kb = (int)(sf.length() / 1024);
		BluetoothAct.log("sendRawFile:" + sf.length());
		InputStream inStream = null;
		try {
			inStream = new BufferedInputStream(
					new FileInputStream(sf.getAbsolutePath()));

			int bytes;

			// The loop ends when read returns -1 at end of file; a zero-length read would also end
			// it.
			while ((bytes = inStream.read(buff)) > 0) {
				mmOutStream.write(buff, 0, bytes);
				mmOutStream.flush();

				// Share the sent size back to the UI Activity
				tempSize += bytes;
				// Progress reads sent over total, so 1536 bytes of a 10240-byte file shows "1/10
				// KBytes".
				if (count++ % 20 == 0) {
					String sizeStr = tempSize / 1024
							+ "/" + file_kb
							+ " KBytes";
					Message mmsg2 = hh.obtainMessage(3);
					mmsg2.obj = sizeStr;
					hh.sendMessage(mmsg2);

					if (BluetoothAct.debugMode) {
						BluetoothAct.log("w:" + tempSize);
					}
				}
			}
		} catch (IOException e) {
			BluetoothAct.log("Exception during write:" + e);
			throw e;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException ignored) {
					;
				}
			}
		}
		
		BluetoothAct.log("total:" + tempSize);
		
		try {
			// The receiver treats disconnection as end of data, so this pause comes before
			// closing, which is what ends the transfer on the far side.
			sleep(2000);
		} catch (InterruptedException e) {
			;
		}
		
		mmOutStream.close();
		socket.close();
	}

	// Set the current state of the connection
	public final synchronized void setState2(int state2) {
		// Synchronized, so the receive loop's state check and switch never see a half-finished
		// change; message 1 carries the new state in arg1.
		BluetoothAct.log("setState() " + state + " -> " + state2);
		state = state2;

		// Give the new state to the Handler so the UI Activity can update
		handler.obtainMessage(1, state2, -1).sendToTarget();
	}

	@Override
	public final void run() {
		BluetoothAct.log("worker start");
		running = true;
		boolean isAsyncProc = false;
		if (serverMode) {
			// Any failure, including an accept timeout, waits one second and retries; only a
			// completed receive or a cleared running flag leaves the loop.
			while (running) {
				try {
					receiveFile(receiveFile);
					successCallback.run();
					break;
				} catch (Exception e2) {
					BluetoothAct.log(e2.toString());
					// 1秒待って再試行
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						;
					}
				}
			}
		} else {
			try {
				if (sendMode == 1) {
					isAsyncProc = connectAndSend(device, null);
				} else {
					isAsyncProc = connectAndSend(device, sendFile);
				}
				
				// A true result means a dialog or a message was posted instead, so success is not
				// reported here.
				if (!isAsyncProc) {
					successCallback.run();
				}
			} catch (Exception e2) {
				BluetoothAct.log(e2.toString());
				errorCallback.run();
			}
		}
		
		// 非同期処理（ダイアログ表示待ち）でなければ、ソケットをクローズ
		if (!isAsyncProc) {
			// For the dialog path the sockets stay open because the posted task still writes to
			// the output stream.
			closeSockets();
		}
		BluetoothAct.log("worker stopped. async=" + isAsyncProc);
	}
}
