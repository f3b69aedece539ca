/*
 * Acts as the sink side of a Wi-Fi Display RTSP session on a background thread. It connects to the
 * source over TCP with retries, then runs a numbered state machine that answers the source's M1,
 * M3, M4 and M5 requests with 200 OK, sends its own OPTIONS, SETUP and PLAY requests, and records
 * the session id and any UIBC port it receives. In the playing state it answers each incoming
 * request until a SET_PARAMETER carries a TEARDOWN trigger. Progress goes through publishProgress
 * to onProgressUpdate, which updates the log view and the activity's progress display on the UI
 * thread. Each state is also recorded in the shared g.rtspState, and uibcSend reads the UIBC
 * fields set by the loop.
 */
package jp.norletor.pgnishikawa.wfdsinkemu;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Takes no input parameters. Each progress update is an array whose first string is appended to
 * the log and whose optional second string is a status tag. The result string tells how the
 * background loop ended.
 */
public class RTSPCAsyncTask extends AsyncTask<Void, String, String> {
	/**
	 * Cleared by onCancelled and by the TEARDOWN state. Together with isCancelled, it is checked
	 * at the top of every loop pass.
	 */
	private Boolean loop;
	private EditText edtLog;
	WfdsinkemuActivity activity;
	private String peerIP;
	private Integer peerPort;
	private Integer rtpPort;
	GlobalVar g;
	SurfaceView sv;
	public Handler handler;
	/**
	 * Set true only when the M4 request carries a numeric UIBC port. uibc_port stays -1 until
	 * then, and uibc_sock is opened on entry to state 6 and closed after the loop.
	 */
	public Boolean uibc_enable = false;
	public int uibc_port = -1;
	public java.net.Socket uibc_sock = null;
	
	public RTSPCAsyncTask(	WfdsinkemuActivity context,
							EditText edt,
							SurfaceView v,
							String peerIP,
							Integer peerPort,
							Integer rtpport) {
		super();
		sv = v;
		loop = true;
		activity = context;
		edtLog = edt;
		this.peerIP = peerIP;
		this.peerPort = peerPort;
		this.rtpPort = rtpport;
		// The application object doubles as the shared GlobalVar, whose rtspState each state
		// writes and whose resolution picks the advertised video format.
		g = (GlobalVar)activity.getApplication();
	}
	
	/**
	 * Connects to the same peer IP on the port learned in M4. On failure uibc_sock is left null,
	 * which makes uibcSend a no-op. The one-second timeout bounds reads on this socket.
	 */
	private void uibcStart( ) {
		// UIBCソケットを確立する

		try {
			uibc_sock = new java.net.Socket( peerIP, uibc_port );
			uibc_sock.setSoTimeout( 1000 );
			publishProgress( "RTSPTask: UIBC connect success " + uibc_port + "\n");
		}
		catch( java.io.IOException e ) {
			publishProgress( "RTSPTask: UIBC connect failed! " + uibc_port + "\n");
			uibc_sock = null;			
		}
		return;
	}
	

	
	/**
	 * Sends nothing unless UIBC was enabled in M4 and uibcStart connected. Write errors are
	 * swallowed, so a closed socket just drops events.
	 */
	public void uibcSend(int event_type, int x, int y) {
		byte event = (byte) event_type;
		
		// UIBCの入力イベント(x/y座標付き)を送信する message id=1
		if ( uibc_enable && uibc_sock != null) {
			// Only the low 16 bits of each coordinate are sent, high byte first. For example,
			// x=300 (0x012C) gives x_msb 0x01 and x_lsb 0x2C, while x=70000 (0x11170) is sent as
			// 0x1170.
			byte x_msb = (byte) ((x & 0xff00) >> 8);
			byte x_lsb = (byte) (x & 0xff );
			byte y_msb = (byte) ((y & 0xff00) >> 8);
			byte y_lsb = (byte) (y & 0xff );
			
			// The length written in bytes 2 and 3 is 14, which matches the size of this array.
			byte[] buff_mouse_move = {
					0b00000000,			// BYTE(0)
					0b00000000,			// BYTE(1)
					0b00000000, 		// WORD(2): length上位
					0b00001110,			// ,length下位 = 14byte
					event,				// BYTE(4): event type
					0b00000000,			// BYTE(5)
					0b00000110,			// BYTE(6): 6
					0b00000001,			// BYTE(7): id=1
					0b00000000,			// BYTE(8)
					x_msb,				// x座標上位
					x_lsb,				// x座標下位
					y_msb,				// y座標上位
					y_lsb,				// y座標下位
					0b00000000			// BYTE(13)
			};
			
			
			try{
				uibc_sock.getOutputStream().write(buff_mouse_move);
				uibc_sock.getOutputStream().flush();
			}
			catch (Exception e) {
				//UIBC sock closed...
			}
		}
		return;
	}
	
	
	

	
	@Override
	protected String doInBackground(Void... arg0) {
		// The "connect" tag makes onProgressUpdate show the connecting status and step the
		// progress.
		publishProgress("RTSPTask: doInBackground\n", "connect");
		java.net.Socket sock = null;
		// States run 0 to 8 in order. oldstate starts at -1 so that the first pass counts as
		// entering state 0.
		Integer state = 0;
		Integer oldstate = -1;
		BufferedReader br;
		PrintWriter pr;		
		// clientCseq numbers the requests the sink sends (OPTIONS, SETUP, PLAY, TEARDOWN),
		// starting at 0. serverCseq holds the CSeq of the last received message and is echoed back
		// in replies.
		Integer clientCseq = 0, serverCseq = 0;
		StringBuilder msg =new StringBuilder("");
		Boolean isEnter;
		String head;
		String body;
		char[] headc;
		char[] bodyc;
		String sessionStr = "";
		int connect_try = 0;
		
		int ret;
		String result = "RTSP loop success.";
		g.rtspState = GlobalVar.eRtspState.RTSPSTATE_AWAIT_CONN;
		
		// WFD Sourceに接続する
		for (connect_try = 0; connect_try < 5; connect_try++) {
			// Each attempt waits 500 ms first, so five failed tries take at least 2.5 seconds. The
			// loop stops at the first successful connection.
			try{Thread.sleep(500);} catch(Exception e){}
			try {
				sock = new java.net.Socket(peerIP, peerPort);
				break;
			} catch (java.io.IOException e) {
				Log.e("wfdsinkemu", e.getMessage());
				publishProgress("RTSPTask: connect failed! "+ connect_try + "\n");
				sock = null;					
			}
		}  //end of loop for retry connect
		// sock is still null only when all five attempts failed. The early return skips the socket
		// cleanup after the loop.
		if (sock == null) {
			publishProgress("connect retry over!!!\n", "RTSP connect failed!");
			return "connect failed!!!";
		}
		// The 7-second read timeout bounds each recvRtspMsg call during the handshake, and also
		// how long a cancel can wait behind a blocked read.
		try {
			// read/writerを定義
			sock.setSoTimeout(7000);
			pr= new PrintWriter(new BufferedWriter(new OutputStreamWriter(sock.getOutputStream())),true); 
			br= new BufferedReader(new InputStreamReader (sock.getInputStream()));
		}
		catch (java.io.IOException e) {
			Log.e("wfdsinkemu", e.getMessage());
			return "socket I/O initial error!!!";
		}
		publishProgress("RTSPTask: connect done.\n", "RTSP connect done.");
		
		// 状態遷移ループ
		loop:
		while(loop) {
			if (isCancelled()) {
				loop = false;
				break loop;
			}
			
			// 状態表示
			if (state != oldstate) {
				// isEnter is true only on the first pass through a state. One-time work such as
				// sending a request therefore runs once, and a timeout repeats only the receive.
				oldstate = state;
				isEnter = true;
			} else {
				isEnter = false;
			}
			switch (state) {
			case 0: //State1
				//通信開始、M1受信待ち
				if (isEnter) {
					publishProgress("stete: M1\n", "M1");
					g.rtspState = GlobalVar.eRtspState.RTSPSTATE_M1;
				}
				// A value of 0 or more is the received CSeq. -1 means timeout, which keeps the
				// same state and retries the read. Any other negative value ends the loop with an
				// error result.
				ret = recvRtspMsg( br, msg );
				if (ret >= 0 ) {
					serverCseq = ret;
					publishProgress("M1 req recv: Cseq="+serverCseq+", --------\n"+msg+"\n");				
					head = String.format("RTSP/1.0 200 OK\r\nCSeq: %d\r\nPublic: org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER\r\n\r\n",
							serverCseq);
					headc = head.toCharArray();
					pr.write(headc);
					pr.flush();								
					publishProgress("M1 resp send: --------\n"+head);
					// Moving to state 1 makes the next pass send OPTIONS, because isEnter becomes
					// true.
					state = 1;
				} else if ( ret == -1 ) {
					//timed out
					publishProgress("M1 recv timedout!\n", "RTSP M1 timedout!");
					//loop を抜けるのは Cancell Eventを受け取ったとき
				} else {
					result = "recv ERROR:M1";
					break loop;
				}
				break;
			case 1:	//State2
				//OPTIONSのレスポンス受信
				if (isEnter) {
					g.rtspState = GlobalVar.eRtspState.RTSPSTATE_M2;
					publishProgress("stete: M2\n", "M2");
					// OPTIONS is sent only on entry. After a timeout the loop waits again for the
					// response without resending.
					head = String.format("OPTIONS * RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: wfdsinkemu\r\nRequire: org.wfa.wfd1.0\r\n\r\n",
							clientCseq);
					headc = head.toCharArray();
					pr.write(headc);
					pr.flush();								
					publishProgress("M2 req send: --------\n"+head);

					clientCseq++;
				}
				ret = recvRtspMsg( br, msg );
				if (ret >= 0 ) {
					serverCseq = ret;
					publishProgress("M2 resp recv: Cseq="+serverCseq+", --------\n"+msg+"\n");				
					state = 2;
				} else if ( ret == -1 ) {
					//timed out
					publishProgress("M2 recv timedout!\n", "RTSP M2 timedout!");
				} else {
					result = "recv ERROR:M2";
					break loop;
				}
				break;
			case 2:	//State3
				//GET_PARAMETERS受信
				if (isEnter) {
					g.rtspState = GlobalVar.eRtspState.RTSPSTATE_M3;
					publishProgress("stete: M3\n", "M3");
				}
				ret = recvRtspMsg( br, msg );
				if (ret >= 0 ) {
					serverCseq = ret;
					publishProgress("M3 req recv: Cseq="+serverCseq+", --------\n"+msg+"\n");
					String uibc_caps = "none";
					// UIBC capability is offered only when the source's request mentions
					// wfd_uibc_capability; otherwise the reply says none.
					if (msg.indexOf( "wfd_uibc_capability" ) >= 0) {
						//GenericでのTouch入力だけをサポートする
						uibc_caps = "input_category_list=GENERIC;generic_cap_list=SingleTouch;hidc_cap_list=none;port=none";
					}
					
					String video_format;
					// g.resolution chooses one of these fixed format strings, and any value other
					// than 1 to 4 falls to the last one.
					if (g.resolution == 1) {
						video_format = "32 00 01 01 00000000 00000000 00000040 00 0000 0000 00 none none";
					} else if (g.resolution == 2){
						video_format = "02 00 01 01 00000000 00000000 00000001 00 0000 0000 00 none none";
					} else  if (g.resolution == 4){
						video_format = "22 00 01 01 00000000 00000000 00000010 00 0000 0000 00 none none";
					} else if (g.resolution == 3) {
						video_format = "78 00 01 01 00008400 00000000 00000000 00 0000 0000 00 none none";
					} else {
						video_format = "02 00 01 01 00000000 00000000 00000455 00 0000 0000 00 none none";
					}
					
					body = String.format(
							"wfd_audio_codecs: AAC 00000001 00\r\n"+
							"wfd_video_formats: %s\r\n" +
							"wfd_content_protection: none\r\n"+
							"wfd_client_rtp_ports: RTP/AVP/UDP;unicast %d 0 mode=play\r\n"+
							"wfd_coupled_sink: none\r\nwfd_uibc_capability: %s\r\n",
									video_format,
									rtpPort,
									uibc_caps												
							);
					// The length is taken before writing, so the header's Content-Length matches
					// the body written right after it.
					Integer bodyLen = body.length();
					bodyc = body.toCharArray();
					head = String.format("RTSP/1.0 200 OK\r\nCSeq: %d\r\nContent-Type: text/parameters\r\nContent-Length: %d\r\n\r\n",
							serverCseq, bodyLen);
					headc = head.toCharArray();
					pr.write( headc );
					pr.write( bodyc );
					pr.flush();
					publishProgress("M3 resp send: len="+bodyLen+", -------------\n"+head+body+"\n--------------\n");
					state = 3;
				} else if ( ret == -1 ) {
					//timed out
					publishProgress("M3 recv timedout!\n", "RTSP M3 timedout!");
				} else {
					result = "recv ERROR:M3";
					break loop;
				}
				break;
			case 3: //state4
				//SET_PARAMETERS ... Res
				if (isEnter) {
					g.rtspState = GlobalVar.eRtspState.RTSPSTATE_M4;
					publishProgress("stete: M4\n", "M4");
				}
				ret = recvRtspMsg( br, msg );
				if (ret >= 0 ) {
					serverCseq = ret;
					publishProgress("M4 req recv: Cseq="+serverCseq+", --------\n"+msg+"\n");
					
					// The UIBC port is read from the text between "port=" and the next carriage
					// return after the capability name. For example, "port=7239\r" gives 7239.
					// "port=none" throws NumberFormatException, so UIBC stays disabled.
					int idx1 = msg.indexOf("wfd_uibc_capability");
					if ( idx1 >= 0 ) {
						int idx2 = msg.indexOf("port=",idx1);
						if (idx2 >= 0) {
							int idx3 = msg.indexOf("\r", idx2);
							if (idx3 >= 0) {	
								try {
									uibc_port = Integer.valueOf(msg.substring( idx2+"port=".length(),idx3).trim());
									uibc_enable = true;
									publishProgress("peer UIBC enable port="+uibc_port+"\n");
								} catch (NumberFormatException e) {
									//portが数値でなければUIBCは使わない
								}
							}
						}
					}
					
					head = String.format("RTSP/1.0 200 OK\r\nCSeq: %d\r\n\r\n",serverCseq);
					headc = head.toCharArray();
					pr.write( headc );
					pr.flush();								
					state = 4;
					publishProgress("M4 resp send:\n"+head+"--------------------\n");									
				
				} else if ( ret == -1 ) {
					//timed out
					publishProgress("M4 recv timedout!\n", "RTSP M4 timedout!");
				} else {
					result = "recv ERROR:M4";
					break loop;
				}
				break;
			case 4: //state5
				//m5 SET_PARAMETER req
				if (isEnter) {
					g.rtspState = GlobalVar.eRtspState.RTSPSTATE_M5;
					publishProgress("stete: M5\n", "M5");
				}
				ret = recvRtspMsg( br, msg );
				if (ret >= 0 ) {
					serverCseq = ret;
					publishProgress("M5 req recv: Cseq="+serverCseq+", --------\n"+msg+"\n");
					head = String.format("RTSP/1.0 200 OK\r\nCSeq: %d\r\n\r\n",serverCseq);
					headc = head.toCharArray();
					pr.write( headc );
					pr.flush();								
					state = 5;
					publishProgress("M5 resp send:\n"+head+"--------------------\n");									
				} else if ( ret == -1 ) {
					//timed out
					publishProgress("M5 recv timedout!\n", "RTSP M5 timedout!");
				} else {
					result = "recv ERROR:M5";
					break loop;
				}
				break;
			case 5:
				//SETUP req send
				if (isEnter) {
					g.rtspState = GlobalVar.eRtspState.RTSPSTATE_M6;
					publishProgress("stete: M6\n", "M6");
					// The SETUP request asks the source to stream to the same RTP port advertised
					// in the M3 reply.
					head = String.format("SETUP rtsp://%s/wfd1.0/streamid=0 RTSP/1.0\r\n"+
					"CSeq: %d\r\nTransport: RTP/AVP/UDP;unicast;client_port=%d\r\n\r\n",
							peerIP, clientCseq, rtpPort);
					headc = head.toCharArray();
					pr.write(headc);
					pr.flush();								
					publishProgress("M6 req send:\n"+head+"--------------------\n");
					clientCseq++;
				}
				ret = recvRtspMsg( br, msg );
				if (ret >= 0 ) {
					serverCseq = ret;
					publishProgress("M6 resp recv: Cseq:"+serverCseq+" --------\n"+msg+"\n");
					// The session id is the rest of the Session header line. For example,
					// "Session: abc;timeout=30" gives "abc;timeout=30". Without that header the
					// state stays 5 and waits for another message without resending SETUP.
					int idx = msg.indexOf("Session:");
					if (idx > 0) {
						Log.v("wfdsinkemu", "idx=[" + idx + "]");
						int idx2 = msg.indexOf("\n",idx);
						Log.v("wfdsinkemu", "idx2=[" + idx2 + "]");
						if (idx2 > 0) {
							sessionStr = msg.substring( "Session: ".length()+idx, idx2);
							Log.v("wfdsinkemu", "sessionStr=[" + sessionStr + "]");
							state = 6;
						}
					}
				} else if ( ret == -1 ) {
					//timed out
					publishProgress("M6 recv timedout!\n", "RTSP M6 timedout!");						
				} else {
					result = "recv ERROR:M6";
					break loop;
				}
				break;
			case 6: //state7
				//PLAY req send
				if (isEnter) {
					// The UIBC connection is made before PLAY is sent, and only if M4 produced a
					// numeric port.
					if (uibc_enable) {
						uibcStart( );
					}
					g.rtspState = GlobalVar.eRtspState.RTSPSTATE_M7;
					publishProgress("stete: M7\n", "M7");
					head = String.format("PLAY rtsp://%s/wfd1.0/streamid=0 RTSP/1.0\r\n"+
					"CSeq: %d\r\nSession: %s\r\n\r\n",
							peerIP, clientCseq, sessionStr);
					headc = head.toCharArray();
					pr.write(headc);
					pr.flush();								
					publishProgress("M7 req send:\n"+head+"--------------------\n");
					clientCseq++;
				}
				ret = recvRtspMsg( br, msg );
				if (ret >= 0 ) {
					serverCseq = ret;
					publishProgress("M7 resp recv: Cseq:"+serverCseq+" --------\n"+msg+"\n");
					state = 7; //Playing!
				} else if ( ret == -1 ) {
					//timed out
					publishProgress("M7 recv timedout!\n", "RTSP M7 timedout!");
				} else {
					result = "recv ERROR:M7";
					break loop;
				}
				break;
			case 7:	//Play中のメッセージ処理
				// Shortening the timeout to one second makes the playing loop time out about once
				// a second, so cancellation is noticed quickly.
				if (isEnter) {
					g.rtspState = GlobalVar.eRtspState.RTSPSTATE_PLAYING;
					publishProgress("stete: Playing...\n", "playing");
					// ソケットの受信処理のタイムアウトを1秒に縮める
					try { sock.setSoTimeout(1000); } catch (Exception e) {}
				}
				// Every request received while playing is answered with 200 OK and its own CSeq
				// before the TEARDOWN check runs.
				ret = recvRtspMsg( br, msg );
				if (ret >= 0 ) {
					serverCseq = ret;					
					publishProgress("Playing req recv: Cseq:"+serverCseq+" --------\n"+msg+"\n");
					
					head = String.format("RTSP/1.0 200 OK\r\nCSeq: %d\r\n\r\n",serverCseq);
					headc = head.toCharArray();
					pr.write(headc);
					pr.flush();								
					publishProgress("Playing resp send:\n"+head+"--------------------\n");
					
					
					// TEARDOWN starts only when SET_PARAMETER, wfd_trigger_method and TEARDOWN
					// appear in that order in the message, as in a body line "wfd_trigger_method:
					// TEARDOWN".
					int idx1 = msg.indexOf( "SET_PARAMETER" );
					if (idx1 >= 0) {
						// SET_PARAMETERを受け取った場合のみ TEARDOWN
						int idx2 = msg.indexOf( "wfd_trigger_method" );
						if (idx2 > idx1 ) {
							int idx3 = msg.indexOf( "TEARDOWN" );
							if (idx3 > idx2 ) {
								state = 8;
							}
						}
					}
				} else if ( ret == -1 ) {
					//timed out はそのまま次のループへ
				} else {
					result = "recv ERROR: Playing...";
					break loop;
				}
				break;
			case 8: //teardown
				// The TEARDOWN request is sent once. Whatever the next receive returns, whether a
				// response, a timeout or an error, ends the loop.
				if (isEnter) {
					g.rtspState = GlobalVar.eRtspState.RTSPSTATE_TEARDOWN;
					publishProgress("stete: TEARDOWN\n", "RTSP state TEARDOWN");
					head = String.format("TEARDOWN rtsp://%s/wfd1.0/streamid=0 RTSP/1.0\r\n"+
					"CSeq: %d\r\nSession: %s\r\n\r\n",
							peerIP, clientCseq, sessionStr);
					headc = head.toCharArray();
					pr.write(headc);
					pr.flush();								
					publishProgress("TEARDOWN req send:\n"+head+"--------------------\n");
					clientCseq++;
					// ソケットの受信処理のタイムアウトを1秒に縮める
					try { sock.setSoTimeout(1000); } catch (Exception e) {}
				}
				ret = recvRtspMsg( br, msg );
				if (ret >= 0 ) {
					serverCseq = ret;
					publishProgress("TEARDOWN resp recv: Cseq:"+serverCseq+" --------\n"+msg+"\n");
					loop = false;						
				} else if ( ret == -1 ) {
					//timed out
					publishProgress("TEARDOWN resp recv timedout!\n", "TEARDOWN resp timedout!");
					loop =false;
				} else {
					loop = false;
				}
				break;
			default:
				break;
			}
		} // RTSP's loop end

		// This cleanup runs after every exit from the loop: cancel, error break or teardown.
		if ( uibc_sock != null ) {
			try {
				uibc_sock.close();
			} catch(Exception e){}
		}

		try {
			sock.close();
		} catch (Exception e) {			
		}
		Log.v("wfdsinkemu", "RTSPtask: loop exit.");	
		return result;
	} //doInBackground end

	/**
	 * Reads one RTSP message into msg, clearing it first. Header lines are read until a blank line
	 * while CSeq and Content-Length are recorded, then exactly Content-Length characters of body
	 * are read. It returns the CSeq, or -3 if none was found, -1 on timeout, -2 on other I/O
	 * errors, or -4 if the stream ends inside the body.
	 */
	private int recvRtspMsg( BufferedReader br  , StringBuilder msg ) {
		// M1,M2,M3,M4,M5,M6,M7 のリクエストメッセージを受信する

		String line;
		int ret;
		int serverCseq = -3;	//-3 = Cseqが見つからなかった
		Integer contentLen = 0;

		msg.setLength(0);
		try {
			while( (line = br.readLine()) != null ) {
				// Non-empty lines are headers. The first empty line ends the header block and
				// leads to the body read and the loop exit.
				if ( line.length() > 0 ) {
					msg.append(line+"\n");
					if ( line.startsWith( "CSeq: ") ) {
						serverCseq = Integer.valueOf(line.substring( "CSeq: ".length()));
					} else if ( line.startsWith("Content-Length: ") ) {
						contentLen = Integer.valueOf( line.substring("Content-Length: ".length()) );
					}
					continue;
				}
				if (contentLen > 0) {
					msg.append(line);
					// The buffer is capped at 4096 characters. For Content-Length 10000, reads of
					// up to 4096, 4096 and 1808 characters are made, and more reads follow if any
					// call returns fewer.
					char[] buff  = new char[ Math.min( contentLen, 4096 ) ];
					int remain = contentLen;
					while ( remain > 0 ) {
						ret = br.read( buff, 0, Math.min( remain, buff.length ) );
						if ( ret <= 0 ) {
							return -4;		//-4 = Body部の読み込みバイト数が異なる
						}
						msg.append( buff, 0, ret );
						remain -= ret;
					}
					msg.append( '\0' );
				}
				break;
			}
			// A message with no CSeq header, including an empty read at end of stream, returns -3,
			// which the caller treats as an error.
			ret = serverCseq;
		} catch (java.net.SocketTimeoutException e) {
			ret = -1;	// -1= timed out
		} catch (java.io.IOException e) {
			ret = -2;	// -2= io error
		}
		return ret;
	}


	/**
	 * Runs on the UI thread. Known tags update the status text and step the progress, and
	 * "playing" also starts rendering. Any other tag, such as a timeout notice, is only shown as
	 * status text.
	 */
	@Override
	protected void onProgressUpdate( String... msg ) {
		// メインスレッドにより呼び出される
		edtLog.append(msg[0]);
		if ( msg.length > 1 ) {
			if (msg[1].equals("playing") ) {
				activity.incrementProgress();
				activity.setProgressMsg( "Playing...");
				activity.renderStart();
			} else if (msg[1].equals("connect") ) {
				activity.setProgressMsg("RTSP Connecting...");
				activity.incrementProgress();
			} else if (msg[1].equals("M1") ) {
				activity.setProgressMsg("RTSP State M1");
				activity.incrementProgress();
			} else if (msg[1].equals("M2")) {
				activity.setProgressMsg("RTSP State M2");
				activity.incrementProgress();
			} else if (msg[1].equals("M3")) {
				activity.setProgressMsg("RTSP State M3");
				activity.incrementProgress();
			} else if (msg[1].equals("M4")) {
				activity.setProgressMsg("RTSP State M4");
				activity.incrementProgress();
			} else if (msg[1].equals("M5")) {
				activity.setProgressMsg("RTSP State M5");
				activity.incrementProgress();
			} else if (msg[1].equals("M6")) {
				activity.setProgressMsg("RTSP State M6");
				activity.incrementProgress();
			} else if (msg[1].equals("M7")) {
				activity.setProgressMsg("RTSP State M7");
				activity.incrementProgress();
			} else {
				activity.setProgressMsg( msg[1] );
			}
		}
		return;
	}
	
	
	/**
	 * Marks the RTSP state as down and logs the result string returned by doInBackground.
	 */
	@Override
	protected void onPostExecute( String result ) {
		// スレッド終了
		g.rtspState = GlobalVar.eRtspState.RTSPSTATE_DOWN;
		edtLog.append( "RTSP: onPostExecute\n");
		Log.v("wfdsinkemu", "RTSPtask: onPostExecute");
		if (result != null) {
			edtLog.append("RTSP Result: "+result+"\n");
			Log.v("wfdsinkemu", "RTSP Result: " + result);
		}
		return;
	}
	
	
	
	@Override
	protected void onPreExecute() {
		// スレッドを起動するときにメインスレッドから呼び出される
		edtLog.append("RTSP: onPreExecute\n");
	}
	
	
	
	/**
	 * Clearing loop and the cancelled flag make doInBackground leave at its next loop check, and
	 * the cleanup after the loop closes the sockets.
	 */
	@Override
	protected void onCancelled() {
		// スレッドがキャンセルされた時にメインスレッドから呼び出される
		g.rtspState = GlobalVar.eRtspState.RTSPSTATE_DOWN;
		edtLog.append("RTSP: onCancelled\n");
		Log.v("wfdsinkemu", "RTSPtask: onCancelled.");
		loop = false;
	}
}
