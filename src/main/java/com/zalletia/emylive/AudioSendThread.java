/*
 * Captures mono 16-bit PCM from the microphone at 11025 Hz and sends it as UDP datagrams of 320
 * bytes to the given host and port. run() opens the socket, raises the thread to urgent-audio
 * priority, resolves the host and starts recording, then loops read-then-send until it sees the
 * stopped flag. stopSending() is called from another thread: it sets that flag, stops and releases
 * the recorder, and closes the socket, while the loop prints each failed read or send and carries
 * on to the flag check.
 */
package com.zalletia.emylive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class AudioSendThread extends Thread {

	private final int sampleRate = 11025; // 采样率
	private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 单声道
	private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 16bit

	private final String host;					// 机器
	private final int port;

	private AudioRecord audioRecord;
	private DatagramSocket socket;
	/**
	 * Volatile so that a write made by the thread calling stopSending is seen by the loop in run.
	 */
	private volatile boolean stopped;

	public AudioSendThread(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void stopSending() {
		stopped = true;

		if (audioRecord != null) {
			try {
				audioRecord.stop();
				audioRecord.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		if (socket != null) {
			try {
				socket.disconnect();
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void run() {
		try {
			socket = new DatagramSocket();
			socket.setSendBufferSize(2048);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return;
		}

		try {
			// 设置线程的优先级：THREAD_PRIORITY_URGENT_AUDIO
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// There are 256 rotating buffers of 320 bytes each; 320 bytes is 160 samples of 16
			// bits, about 14.5 ms at 11025 Hz, and iteration i uses buffers[i % 256].
			byte[][] buffers = new byte[256][320];
			InetAddress address = InetAddress.getByName(host);

			// 构造AudioRecord，此类用来从（Android)音频硬件采集数据
			// audioSource：音频源
			// sampleRateInHz:采样率
			// channelConfig:AudioFormat.CHANNEL_CONFIGURATION_MONO表示单声道
			// audioFormat：AudioFormat.ENCODING_PCM_16BIT（16bit）
			// bufferSizeinBytes : 音频录制时写入的缓冲区的总大小。这个值不能低于
			// getMinBufferSize中的最小值。
			int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
					channelConfig, audioFormat);

			this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleRate, channelConfig, audioFormat, bufferSize);

			// 开始录音
			audioRecord.startRecording();

			// Each error inside one iteration is caught and printed, so only the stopped flag ends
			// this loop.
			for (int i = 0; ; i++) {
				if (stopped)
					return;

				try {
					byte[] buffer = buffers[i % buffers.length];
					// 以字节为单位从音频硬件读取数据
					audioRecord.read(buffer, 0, buffer.length);

					// 发送数据
					DatagramPacket dp = new DatagramPacket(buffer, buffer.length,
							address, port);
					socket.send(dp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			// Also reached when stopSending ran before the recorder was made, or when a step above
			// failed.
			if (audioRecord != null) {
				audioRecord.release();
			}
			socket.close();
		}
	}
}
