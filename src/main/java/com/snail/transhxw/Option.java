/*
 * Shows an options screen with a back label and two image buttons: one opens a feedback dialog and
 * the other opens a dialog that leads to an offers list. Clicks go through onClick to showDialog
 * with one of two ids, and onCreateDialog builds the matching AlertDialog. Confirming feedback
 * stores the typed text in a TKMap for db "default", under a timestamp key, then saves it in the
 * background and reports the outcome with a toast. The static toolkit context is set in onCreate
 * because the map's network requests are built from it.
 */
package com.snail.transhxw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.youmi.android.appoffers.YoumiOffersManager;
import net.youmi.toolkit.android.SaveCallback;
import net.youmi.toolkit.android.TKException;
import net.youmi.toolkit.android.TKMap;
import net.youmi.toolkit.android.YoumiToolkit;

public class Option extends Activity implements View.OnClickListener{

	private TextView btn_BackButton;
	private ImageView btn_B1,btn_B2;// one for feedback, one for offers
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; any other id yields a
	 * null dialog.
	 */
	final int SUPPORT_US = 1;
	final int FEEDBACK = 2;
	/**
	 * Assigned when the feedback dialog is built and read later by that dialog's confirm listener,
	 * which is how the listener reaches the inflated text field.
	 */
	public EditText UsrInput;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TKMap.save and pull build their ApiRequest from YoumiToolkit.context, so it must be set
		// before the feedback upload runs.
		YoumiToolkit.context = getApplicationContext();
		setContentView(R.layout.option);
		btn_BackButton = findViewById(R.id.tvOpBack);
		btn_B1 = findViewById(R.id.ivOpB1);
		btn_B2 = findViewById(R.id.ivOpB2);
		btn_BackButton.setOnClickListener(this);
		btn_B1.setOnClickListener(this);
		btn_B2.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tvOpBack:
			Option.this.finish();
			break;
		case R.id.ivOpB1:
			// The Activity calls onCreateDialog only the first time each id is shown and reuses
			// that dialog afterwards, so the builders below run once per id.
			showDialog(FEEDBACK);
			break;
		case R.id.ivOpB2:
			showDialog(SUPPORT_US);
			break;
		}
		
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    switch (id) {
	    case SUPPORT_US:
	    	dialog = new AlertDialog.Builder(Option.this)
	        .setIcon(R.drawable.good)
	        .setTitle("积分除广告")
	        .setMessage("1.即将为您推荐多款应用.\n" +
	        		"2.请在WIFI状态下载您喜欢的应用，安装并运行.\n" +
	        		"3.获得积分的同时将为您永久去除广告条.\n" +
	        		"4.下次运行应用时生效.")
	        .setPositiveButton("好的", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	YoumiOffersManager.showOffers(Option.this, 0);
	            }
	        })
	        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .create();
	        break;
	    case FEEDBACK:
			LayoutInflater factory = LayoutInflater.from(this);
	        final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
	        UsrInput = textEntryView.findViewById(R.id.user_edit);
	        // Runs only when the dialog is first built, not on each later show.
	        UsrInput.setText("");
	        dialog = new AlertDialog.Builder(Option.this)
	        .setIcon(R.drawable.icon)
	        .setTitle("意见反馈")
	        .setMessage("请输入您的意见：")
	        .setView(textEntryView)
	        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	String UsrContent=UsrInput.getText().toString();//取得内容
	            	// The key has one-second resolution, so two submissions within the same second
	            	// share a key and the later text replaces the earlier one in the map.
	            	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");      
	            	String date = sDateFormat.format(new Date());
	            	TKMap feedbackMap = new TKMap("default"); 
	            	feedbackMap.put(date, UsrContent);			  
	            	// Shown before the upload starts; the callback below reports the result.
	            	Toast.makeText(Option.this, "正在上传...", Toast.LENGTH_SHORT).show();
	            	// saveInBackground marks this map as running and throws if it already is; each
	            	// confirmation creates a new TKMap, so that flag starts clear.
	            	feedbackMap.saveInBackground(new SaveCallback() {  
	            		  @Override  
	            		  public void done(TKException exception) {  
	            		    // A null exception is the success signal; any TKException counts as
	            		    // failure and shows the network error toast.
	            		    if (exception == null) {  
	            		    	Toast.makeText(Option.this, "上传成功!", Toast.LENGTH_SHORT).show();		
	            		    } else {  
	            		    	Toast.makeText(Option.this, "上传失败!请检查网络!", Toast.LENGTH_SHORT).show();  
	            		    }  
	            		  }  
	            		});  
	            }
	        })
	        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .create();
	    break;
	    default:
	    	break;
	    }
	    return dialog;
	}

}
