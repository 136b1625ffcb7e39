/*
 * Shows one transparent image button that either launches an installed app or installs it from an
 * APK bundled in assets. onCreate and onRestart ask PackageManager whether the package exists,
 * store the answer in isinstall and pick the button image to match. The click listener reads
 * isinstall to choose between openApk and installCCplay. installCCplay copies the asset into the
 * app's files directory on a background task, then passes the copy to the system package
 * installer, or shows a retry toast if the copy failed.
 */
package com.example.chongchongapk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {
	ImageButton imageButton;
	private static final int BUFFER_SIZE = 8 * 1024; 
	/**
	 * Shared by the lifecycle callbacks and the click listener, so the button's action always
	 * follows the most recent check.
	 */
	private boolean isinstall = false;	
	private String packagename = "com.shanlinniao.jjsg";
	private String Iapkname ="com.shanlinniao.jjsg0114.apk";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		isinstall = checkApkExist(this, packagename);  //查询是否安装了下载的程序
		            imageButton = findViewById(R.id.imageButton1);
					if(isinstall == true)imageButton.setImageResource(R.drawable.luanch);
					else imageButton.setImageResource(R.drawable.install);
					
					imageButton.getBackground().setAlpha(0);  //0~255透明度值

					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(isinstall)
							{
							//----打开程序----
							openApk(MainActivity.this,packagename);
							}
							else
							//--安装CC游戏，传文件名Iapkname
							installCCplay(MainActivity.this,Iapkname);
						}
					});	
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Checked again because the user may install or remove the package while this activity is
		// stopped, for example in the installer it started; without this the button would keep its
		// old image and action.
		isinstall = checkApkExist(this, packagename);
				if(isinstall)
					imageButton.setImageResource(R.drawable.luanch);
				else
					imageButton.setImageResource(R.drawable.install);
	}
	
	
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte bufffer[] = new byte[BUFFER_SIZE];
		// Each pass reads up to BUFFER_SIZE (8192) bytes and writes only the count actually read,
		// so a last chunk of 100 bytes is written as 100. A read of -1 ends the loop, and the
		// caller still owns both streams.
		while (true) {
			int count = is.read(bufffer, 0, BUFFER_SIZE);
			if (count == -1) {
				break;
			}
			os.write(bufffer, 0, count);
		}
	}
	
//----按钮点击将apk从assets目录拷贝到应用私有目录并自动安装---
	public void installCCplay(final Context mContext,final String apkName) 
	{
		new AsyncTask<Object, Object, String>() {
			
			// Field initializers run when the task is created, on the calling thread, before
			// onPreExecute.
			private String apkPath = mContext.getFilesDir() + "/";
			private File apkFile;
			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread before doInBackground, so apkFile is set
				// before the copy uses it.
				apkFile = new File(apkPath + apkName);
				//拷贝前确保目标目录存在
				File nfile = new File(apkPath);
				if (!nfile.exists()) {
					nfile.mkdirs();
				}
				 Toast.makeText(mContext, "请稍候....", Toast.LENGTH_SHORT).show();
			}

			@Override
			protected String doInBackground(Object... arg0) {
				InputStream is = null;
				OutputStream os = null;
				try {
					is = mContext.getApplicationContext()
							.getAssets().open(apkName);
					// Passing false overwrites an earlier copy instead of appending to it, so
					// installing again never leaves a longer, corrupted file.
					os = new FileOutputStream(apkFile, false);
					copyStream(is, os);
					os.flush();
					apkFile.setReadable(true, false);  //安装程序需能读取
				} catch (IOException e) {
					e.printStackTrace();
					// A null result tells onPostExecute that the copy failed; the finally block
					// still closes both streams.
					return null;
				} finally {
					try {
						if (os != null) os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (is != null) is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			return apkFile.getPath();
			}
			
			@Override
			protected void onPostExecute(String result) {
				if (null != result) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(result)),
							"application/vnd.android.package-archive");
					// Needed because mContext may be a non-Activity Context, which cannot start an
					// activity without a new task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);				
				} else {
					Toast.makeText(mContext, "安装失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();

	

	}
	
	 /**
     * 启动目标App
     * @param mActivity  用于启动的Context
     * @param appPkg 目标App的包名
     */
    public static void openApk(Context mActivity , String appPkg) {
        // Null when the package is missing or has no launcher activity, and then nothing starts.
        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(appPkg);
        if (intent != null) mActivity.startActivity(intent);
        
    }

    //---检测包名是否存在--
    public static boolean checkApkExist(Context context, String packageName) {
        try {
            // A null or empty name counts as not installed, without asking PackageManager.
            if (packageName == null || "".equals(packageName))
                return false;
            context.getPackageManager().getApplicationInfo(packageName,
                    0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
