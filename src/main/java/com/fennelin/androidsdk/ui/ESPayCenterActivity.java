/*
 * Channel picker that also relays pay outcomes to the merchant through a static Handler. onCreate
 * lists only channels that appear in both needChannels and includeChannels and that have an SDK
 * page. Any tap opens ESPayGameActivity with the same extras and closes the picker. The static
 * send methods serve the whole pay flow and need merchantHandler to have been set by Starter.pay.
 */
package com.fennelin.androidsdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 支付渠道选择界面；同时保存商户的 Handler，向它发送支付结果
 */
public class ESPayCenterActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/** 商户传入的 Handler：what 0 成功，what 1 失败（errorCode、errorMessage） */
	public static Handler merchantHandler;

	/** 本 SDK 有支付页面的渠道及其名称 */
	private static final List<String> PAGE_CHANNELS = Arrays.asList("CARD_GAME");
	/**
	 * Parallel to PAGE_CHANNELS: a channel's display name sits at the same index.
	 */
	private static final List<String> PAGE_CHANNEL_NAMES = Arrays.asList("游戏充值卡");

	public static void sendPayResult(String errorCode, String errorMessage) {
		// obtainMessage binds the message to merchantHandler, so sendToTarget delivers it on that
		// handler's thread.
		Message msg = merchantHandler.obtainMessage(1);
		Bundle data = new Bundle();
		data.putString("errorCode", errorCode);
		data.putString("errorMessage", errorMessage);
		msg.setData(data);
		msg.sendToTarget();
	}

	public static void onPaySuccess() {
		// Success carries no data, only what 0.
		merchantHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// 商户需要且包含的渠道中，本 SDK 有支付页面的那些
		List<String> included = Arrays.asList(extras.getString("includeChannels", "").split(","));
		List<String> names = new ArrayList<String>();
		// Rows follow needChannels order, e.g. needChannels "OTHER,CARD_GAME" with includeChannels
		// "CARD_GAME" gives the single row 游戏充值卡; listing CARD_GAME twice gives two rows.
		for (String channel : extras.getString("needChannels", "").split(",")) {
			if (included.contains(channel) && PAGE_CHANNELS.contains(channel)) {
				names.add(PAGE_CHANNEL_NAMES.get(PAGE_CHANNELS.indexOf(channel)));
			}
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 目前只有游戏充值卡一个页面
		Intent intent = new Intent(this, ESPayGameActivity.class);
		// The picker's own extras pass on whole, so the card page gets the same order fields.
		intent.putExtras(getIntent().getExtras());
		startActivity(intent);
		// Finishing here means Back from the card page skips the picker.
		finish();
	}
}
