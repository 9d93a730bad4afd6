/*
 * Listens for connectivity broadcasts on GlobalVars.context through a single static receiver. On
 * each broadcast that arrives while the network is connected, it calls
 * DomainResolver.refreshCachedDomains on a new thread, so cached domains are re-resolved for the
 * new network. register and unregister are synchronized, and the receiver field being null or set
 * makes repeated calls do nothing.
 */
package cn.uc.gamesdk.lib.domain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.StringUtil;
import cn.uc.gamesdk.lib.util.device.AndroidUtil;

/**
 * <p>
 * 注册广播，监听网络环境改变
 * </p>
 * 
 */
public class NetworkChangeMonitor {

	private final static String TAG = "NetworkChangeBroadcast";
	private static NetworkChangeReceiver receiver = null;

	/**
	 * 网络环境变化广播接收器
	 * 
	 * 
	 */
	private static class NetworkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (StringUtil.isEqual(intent.getAction(), android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
				Logger.debug(TAG, "receiver", "网络环境改变,重新发送请求,当前网络：" + AndroidUtil.getNetworkType(GlobalVars.context));
				// Broadcasts that arrive while disconnected cause no request. The refresh runs on
				// its own thread because resolveDomain blocks until a request returns, and
				// onReceive runs on the main thread.
				if (AndroidUtil.isNetworkConnected(GlobalVars.context)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							DomainResolver.refreshCachedDomains();
						}
					}).start();

				}
			}
		}

	}

	/**
	 * 注册网络环境变化广播接收器
	 * 
	 */
	public static synchronized void register() {
		// A second register call while a receiver is held does nothing.
		if (receiver == null) {
			Logger.debug(TAG, "registerReceiver", "注册网络环境改变广播");
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
			receiver = new NetworkChangeReceiver();
			GlobalVars.context.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * 注销网络环境变化广播接收器
	 * 
	 */
	public static synchronized void unregister() {
		if (receiver != null) {
			Logger.debug(TAG, "registerReceiver", "注销网络环境改变广播");
			GlobalVars.context.unregisterReceiver(receiver);
			// Clearing the field lets a later register call create and register a new receiver.
			receiver = null;
		}
	}

}
