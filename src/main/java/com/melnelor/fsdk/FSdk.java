package com.melnelor.fsdk;

import android.app.Activity;

import com.melnelor.ktp.KtpReader;

/**
 * 提供身份证读写接口
 */
public class FSdk {
	/** 
	* 请求设备权限 
	* @param activity Activity *
	* @return 错误码：“Success”表示已发起权限请求，其他原因失败
	*/  
	public static String RequestReaderPermission(Activity activity)
	{
		// Returns "Success" once the request is issued; the open result arrives later through
		// OpenReader.
		return KtpReader.requestReaderPermission(activity);
	}

	/** 
	* 打开设备
	* @return 错误码：“Success”表示打开设备成功，其他原因打开失败
	*/ 
	public static String OpenReader()
	{
		// Only reports the status set by the permission broadcast; it does not open the device
		// itself.
		return KtpReader.getStatus();
	}

	/** 
	* 获取卡状态 
	* @return 卡状态：true表示有效号，false表示无卡或读卡未完成
	*/
	public static boolean GetCardState()
	{
		// True only once after a state change with a card present.
		return KtpReader.isCardReady();
	}

	/** 
	* 读取 uid
	* @return uid
	*/ 
	public static String ReadUid()
	{
		return KtpReader.readUid();
	}

	/** 
	* 读取照片 
	* @return 照片，十六进制字符串
	*/
	public static String ReadPhoto()
	{
		return KtpReader.readPhoto();
	}

	/** 
	* 关闭设备
	*/
	public static void CloseReader()
	{
		KtpReader.closeReader();
	}
}
