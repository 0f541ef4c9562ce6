/*
 * Drives a USB receipt printer from an Android app by turning public calls into queued messages
 * that a single worker thread turns into printer bytes. Most public *_LF methods first search the
 * USB devices. Only if an accepted printer is present do they put a Message with a code from 1000
 * to 1016 on mymessagequeue, returning 0, or 1 when none is found. The worker loop in run polls
 * that queue and dispatches each code to a private method, which calls PrintReady again to locate
 * the printer and wait for permission, then sends bytes through USBPrint.print. QR codes, barcodes
 * and bitmaps are first rendered into command buffers, and results travel back through a Handler
 * as Toasts shown only in debug mode.
 */
package com.example.lf_usbprinter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jwkj.print.tools.usbdriver.UsbSerialPort;
import com.jwkj.print.tools.usbprint.USBPrint;
import com.swetake.util.Qrcode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Prt_USB extends Activity implements Runnable {
	/**
	 * Shared by callers and the worker; holds android.os.Message objects whose what field picks
	 * the action and whose obj, arg1, arg2 or data Bundle carry its arguments.
	 */
	Queue mymessagequeue =  new ConcurrentLinkedQueue();
	private Context mContext  ;
	/**
	 * Created in the constructor, so it delivers to the Looper of the thread that built this
	 * object; thread_postmessage goes through it so Toasts are shown there rather than on the
	 * worker.
	 */
	private Handler handler;
	/**
	 * Names the current worker; run keeps looping only while this equals the running thread, so
	 * Stop setting it to null ends the loop, and start creates a thread only when it is null.
	 */
	volatile Thread myThread=null;
	/**
	 * Action used both for the permission PendingIntent and for the receiver's IntentFilter; the
	 * two must stay equal for the result to reach MyPermissionReceiver.
	 */
	public static final String TAG_UsbPermission = "com.android.example.USB_PERMISSION";
	private static final byte[] ba_PRT={0x0A};
	private static final byte[] ba_CashBox	={0x1B,0x70,0x00,-128,-128};
	private static final byte[] ba_DefaultFont = {0x1B,0x21, 0x02, 0, 0, 0x02};
	private static final byte[] ba_DWFont = {0x1B,0x21, 0x20, 0, 0, 0x04};
	private static final byte[] ba_DHFont = {0x1B,0x21, 0x10, 0, 0, 0x08};
	private static final byte[] ba_DHWFont = {0x1B,0x21, 0x30, 0, 0, 0x0C};
	private static final byte[] ba_CutPaper = {0x1D,0x56, 0x42, 0x0A, 0x0D};	
	private static final byte[] ba_FeedPaper = {0x1B,0x4A};
	private static final byte[] ba_LineSpace = {0x1B,0x33};	
	private static final byte[] ba_InitSet = {0x1B,0x40};
	private static final byte[] ba_SelfTest_LF = {0x16,0x01};
	private static final byte[] ba_SelfTest_LF_Ext = {0x1D,0x28,0x41, 0x02 ,  0x00 , 0x00 , 0x02};
	private static final byte[] ba_BarCodeWidth = {0x1D,0x77};
	private static final byte[] ba_Hri = {0x1D,0x48};
	private static final byte[] ba_Euro = {0x1C,0x2E,0x1B,0x74,0x06,(byte) 0x80};
	/**
	 * Handshake between GetUsbPermission and MyPermissionReceiver: 0 while waiting, 1 granted, 2
	 * denied. Volatile so the polling loop sees the value the receiver writes from another thread.
	 */
	private volatile int gi_UsbHasPermission = 0;
	/**
	 * Only the value 1 lets postmessage show Toasts; any other value silences every status
	 * message.
	 */
	private int gi_DebugFlg = 0;
	/**
	 * Busy marker set around each offer and poll; the worker spins while it is true, and producers
	 * wait on it for at most 50 tries of 10 ms.
	 */
	private volatile boolean gb_Queue_Busy_Flg = false;
	/**
	 * Replaced by every SearchUsbPrinter call; indexes from SearchUsbPrinter and PrintReady are
	 * 1-based positions in whichever list that call stored, so list.get must follow the search
	 * that produced the index.
	 */
	List<UsbSerialPort> list = new ArrayList<UsbSerialPort>();
	/**
	 * Registered the first time permission has to be requested and unregistered by Stop; null
	 * means nothing is registered.
	 */
	MyPermissionReceiver  GUsbReceiver = null;
	
	/**
	 * Must run on a thread with a Looper, because the no-argument Handler constructor binds to the
	 * current thread's Looper and throws otherwise. The worker starts here, so messages can be
	 * queued as soon as construction returns.
	 */
	public Prt_USB(Context context, int gi_DebugFlg_t) {
		mContext = context;
		gi_DebugFlg = gi_DebugFlg_t;
		gb_Queue_Busy_Flg = false;
		handler = new Handler()
        {
            public void handleMessage(Message msg)    
            {   
            	// thread_postmessage always puts a String in obj, so this cast holds for the
            	// messages this class sends.
            	postmessage((String) msg.obj);
            }
        };
        start();
	}
	
	/**
	 * A second call while the worker is alive finds myThread set and does nothing more; the result
	 * is true in every case.
	 */
	public boolean start()
    {
        if(myThread==null)
        {
        	myThread=new Thread(this);
            myThread.start();
        }
        return true;
    }
	private void postmessage(String message)
	{
		// Reached directly from public methods on the caller's thread, and through handler for
		// text coming from the worker.
		if(mContext!=null&&gi_DebugFlg==1)
			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}
	private void thread_postmessage(String message)
	{
		// what 200 is not read by handleMessage, which only uses obj.
		Message msg = Message.obtain();  
		msg.obj = message;
		msg.what=200;
		handler.sendMessage(msg);   
	}
	/**
	 * Messages still in mymessagequeue stay there and would be taken by a later worker if start is
	 * called again. The receiver is removed so the next permission request registers a fresh one.
	 */
	public void Stop() {
		if (GUsbReceiver != null) {
			mContext.unregisterReceiver(GUsbReceiver);
			GUsbReceiver = null;
		}
		if (myThread != null) {
			myThread = null;
		}
	}
	/**
	 * Handles one message at a time in queue order, so commands reach the printer in the order
	 * callers queued them. bPointLine holds the fixed feed amount sent after every QR code.
	 */
	public void run() {
		byte[] bPointLine = new byte[1];
		bPointLine[0] = 0x0a;
		// A message already being handled runs to completion before the loop sees that myThread no
		// longer names this thread.
		while (myThread==Thread.currentThread()) {
			// While a producer holds the flag this spins without sleeping until it clears.
			if(gb_Queue_Busy_Flg==true)
				continue;
			gb_Queue_Busy_Flg = true;
			Message msg = (Message) mymessagequeue.poll();
			gb_Queue_Busy_Flg = false;
			// An empty queue costs a 10 ms sleep per pass; an interrupt during that sleep ends the
			// loop.
			if (msg == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				continue;
			} 	
			// Codes outside 1000..1016 fall through the switch and are dropped without any
			// message.
			switch (msg.what)
            	{
	           		// "read to print" is posted before PrintReady runs, so it shows even when no
	           		// printer is ready afterwards.
	           		case 1000:
	           			thread_postmessage("read to print");
	           			Bundle b= msg.getData();
	           			// b is the Bundle set by PrintTicket_Decode_LF; its "decode" entry may be
	           			// null, which PrintTicket_Decode treats as the platform charset.
	           			PrintTicket_Decode((String) msg.obj,b.getString("decode"));
            		break;
            		case 1001:	           		
	           			OpenCashBox();
					break;
	           		case 1002:	           		
	           			CutPaper();
	           		break;					
	           		case 1003:	           		
	           			FeedPaper((byte[]) msg.obj);
	           		break;
	           		case 1004:
	           			SetDefFontCmd();
	           		break;
	           		case 1005:
	           			SetDWFontCmd();
	           		break;   
	           		case 1006:
	           			SetDHFontCmd();
	           		break;                      		             			
	           		case 1007:
	           			SetDHWFontCmd();
	           		break; 
	           		case 1008:
	           			SetLineSpaceCmd((byte[]) msg.obj);
	           		break;	           		
	           		case 1009:
	           			PrintInitSet();
	           		break;	 
	           		case 1010:
	           			// The feed with byte 0x0a follows every QR request, even when the renderer
	           			// printed nothing, for example because the text was too long.
	           			PrintQR((String) msg.obj,msg.arg1,msg.arg2);
	           			FeedPaper(bPointLine);
	           		break;		           		
	           		case 1011:
	           			SelfTest();
	           		break;	 
	           		case 1012:
	           			b= msg.getData();
	           			PrintBarcode(b.getInt("height"),b.getInt("barcodetype"),b.getString("barcode"));
	           		break;
	           		case 1013:
	           			SetBarCodeWidth((byte[]) msg.obj);
	           		break;	
	           		case 1014:
	           			SetBarCodeHRI((byte[]) msg.obj);
	           		break;	
	           		case 1015:
	           			PrtBitMap((Bitmap)msg.obj,msg.arg1);
	           		break;
	           		case 1016:
	           			Send_Data_Cmd((byte[])msg.obj);
	           		break;
            	}
			}
	}
	/**
	 * Waits up to 50 sleeps of 10 ms, about half a second, for the worker to drop the busy flag,
	 * then offers anyway; an interrupt during the wait returns without queuing the message.
	 */
	private void Mymessagequeue_Offer(Object msg)
	{
		int iCount = 0;
		while (gb_Queue_Busy_Flg == true)
		{			
			iCount++;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return ;
			}
			if (iCount >= 50)
				break;
		}
		gb_Queue_Busy_Flg = true;
		mymessagequeue.offer(msg);
		gb_Queue_Busy_Flg = false;
	}
	/**
	 * Returns the 1-based position of the last port in the refreshed list whose vendor and product
	 * ids match one of the three accepted pairs, or 0 when none match. Example: ports [other,
	 * match, other] give 2; matches at positions 1 and 3 give 3.
	 */
	@SuppressLint("NewApi") 
	public  int SearchUsbPrinter() {
		int iRet = 0;
		int usbIndex = 0;
		
		list = USBPrint.refreshDeviceList(mContext);
		
		for (UsbSerialPort port : list){
			usbIndex++;
			UsbDevice usbDevice = port.getDriver().getDevice();
			if ((usbDevice.getVendorId() == 1155 && usbDevice.getProductId() == 30016) ||
				(usbDevice.getVendorId() == 1155 && usbDevice.getProductId() == 26433) ||
				(usbDevice.getVendorId() == 1155 && usbDevice.getProductId() == 22336) ){
				iRet = usbIndex;
			}
		}
		return iRet;
	}
	
	
	/**
	 * Returns false for a port that is not one of the three accepted devices. When permission is
	 * missing it asks UsbManager and polls every 50 ms until MyPermissionReceiver stores 1 or 2,
	 * with no timeout, so the calling thread waits for the user's answer; interrupts are swallowed
	 * and the wait goes on.
	 */
	@SuppressLint("NewApi") 
    private boolean GetUsbPermission(Context context, UsbSerialPort port){
		boolean bRet = false;
		UsbDevice usbDevice = port.getDriver().getDevice();
		if ((usbDevice.getVendorId() == 1155 && usbDevice.getProductId() == 30016) ||
			(usbDevice.getVendorId() == 1155 && usbDevice.getProductId() == 26433) ||
			(usbDevice.getVendorId() == 1155 && usbDevice.getProductId() == 22336) ) {
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);	
			if(!usbManager.hasPermission(port.getDriver().getDevice())){
				// The broadcast Intent's action must equal the filter registered just below, or
				// the answer never reaches the receiver.
				PendingIntent localPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(TAG_UsbPermission),0);
				if (GUsbReceiver == null) {
					GUsbReceiver = new MyPermissionReceiver();
					mContext.registerReceiver(GUsbReceiver,new IntentFilter(TAG_UsbPermission));
				}
				usbManager.requestPermission(port.getDriver().getDevice(), localPendingIntent);
				// 等待用户在授权对话框中选择，未选择时一直等待
				gi_UsbHasPermission = 0;
				while (gi_UsbHasPermission == 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// A stored 2 leaves bRet false; because hasPermission is checked on every call,
				// the next print asks the user again.
				if (gi_UsbHasPermission == 1) {
					bRet = true;
				}
			}
			else{
				bRet = true;
			}
		}	
		return bRet;
	}
	
	/** 接收USB授权结果 */
	private class MyPermissionReceiver extends BroadcastReceiver {
		/**
		 * Other actions are ignored; a missing EXTRA_PERMISSION_GRANTED counts as denied through
		 * the false default.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(TAG_UsbPermission)) {
				boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (granted) {
					gi_UsbHasPermission = 1;
				} else {
					gi_UsbHasPermission = 2;
				}
			}
		}
	};
	/**
	 * decode names the charset used later on the worker, null meaning the platform default.
	 * Returns 0 once queued and 1 when no accepted printer is attached; the printing outcome is
	 * reported only through status Toasts.
	 */
	public int PrintTicket_Decode_LF(String str,String decode){
		int iRet = 1;
		if(SearchUsbPrinter()>0 ) {	  
			Message msg = Message.obtain();  
            msg.obj = str;
            msg.what = 1000;
            Bundle b=new Bundle();
            b.putString("decode", decode);
            msg.setData(b);
            Mymessagequeue_Offer(msg);
			iRet = 0;
		}
		else{
			postmessage("printer no found");
		}
		return iRet;
	}
	/**
	 * Shorthand with the charset fixed to GBK.
	 */
	public int PrintTicket_GBK_LF(String str){
		return PrintTicket_Decode_LF(str,"GBK");
	}
	/**
	 * Searches again, then checks or requests permission on the found port. Returns that same
	 * 1-based index when permission is held or granted, else 0; for example a match at position 2
	 * means list.get(1) is checked and 2 returned.
	 */
	public int PrintReady(){
		int iRet=0, usbIndex=0;
		usbIndex=SearchUsbPrinter();
		if (usbIndex > 0) {
			usbIndex -= 1;
			if (GetUsbPermission(mContext, list.get(usbIndex)))
				iRet = usbIndex+1;
		} 
		else {
			postmessage("printer no found");
		}
		return iRet;
	}
	/**
	 * Same steps as PrintTicket_Decode with GBK fixed: the text goes first, and only when that
	 * send returns 0 does ba_PRT follow.
	 */
	private void PrintTicket_GBK(String str){
		int usbIndex=0,status=0;
		usbIndex=PrintReady();
		if (usbIndex > 0) {
			usbIndex -= 1;
			try {
				thread_postmessage("get permission");
				USBPrint usbPrint = new USBPrint();
				byte[] printString_usb = str.getBytes("GBK");
				status = usbPrint.print(mContext, list.get(usbIndex),printString_usb);
				if (status == 0) {
					status = usbPrint.print(mContext, list.get(usbIndex),ba_PRT);
					thread_postmessage("print success");
				} else if (status == 1) {
					thread_postmessage("print fail");
				} else if (status == 2) {
					thread_postmessage("print fail exception");
				}
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}	
	/**
	 * Sends the encoded text, then ba_PRT only if the text send returned 0; the posted status
	 * describes the text send. An unknown charset name throws before anything is sent and is
	 * reported as an exception failure.
	 */
	private void PrintTicket_Decode(String str,String decode){
		int usbIndex=0,status=0;
		usbIndex=PrintReady();
		if (usbIndex > 0) {
			usbIndex -= 1;
			try {
				thread_postmessage("get permission");
				USBPrint usbPrint = new USBPrint();
				byte[] printString_usb;
				if(decode!=null)
					printString_usb = str.getBytes(decode);
				else
					printString_usb = str.getBytes();
				status = usbPrint.print(mContext, list.get(usbIndex),printString_usb);
				if (status == 0) {					
					status = usbPrint.print(mContext, list.get(usbIndex),ba_PRT);
					thread_postmessage("print success");
				} else if (status == 1) {
					thread_postmessage("print fail");
				} else if (status == 2) {
					thread_postmessage("print fail exception");
				}
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				thread_postmessage("print fail exception");
			}
		}
	}
	
	/**
	 * iPaperLen reaches the renderers, which test it against 80 or 57/58, and idoubleFlg selects
	 * the module size for one device model; both travel in arg1 and arg2.
	 */
	public int PrintQR_LF(String str, int iPaperLen, int idoubleFlg){
		int iRet = 1;
		if(SearchUsbPrinter()>0 ) {	  
			Message msg = Message.obtain();  
            msg.obj = str;
            msg.what = 1010;
            msg.arg1 = iPaperLen ;
            msg.arg2 = idoubleFlg ;
            Mymessagequeue_Offer(msg); 
			iRet = 0;
		}
		else{
			postmessage("printer no found");
		}
		return iRet;
	}
	
	/**
	 * Picks a renderer by product id: 30016 gets a band renderer whose module size follows
	 * idoubleFlg (0 gives 4 dots, 1 gives 6, 2 gives 8, any other 4), while 26433 and 22336 get
	 * PrintTest_QR_LF. The position argument is 0 in every branch.
	 */
	private void PrintQR(String str, int iPaperLen,int idoubleFlg){
		int usbIndex=0;
		usbIndex=PrintReady();
		if (usbIndex > 0) {
			usbIndex -= 1;
			UsbDevice usbDevice = list.get(usbIndex).getDriver().getDevice();
			if (usbDevice.getVendorId() == 1155 && usbDevice.getProductId()==30016) {
				
				if(idoubleFlg==0)
					PrintTest_QR_LF_Ext(str, iPaperLen, 0);
				else if(idoubleFlg==1)
					PrintTest_QR_LF_Ext_6(str, iPaperLen, 0);
				else if(idoubleFlg==2)
					PrintTest_QR_LF_Ext_8(str, iPaperLen, 0);
				else
					PrintTest_QR_LF_Ext(str,iPaperLen,0);
			}
			else if ((usbDevice.getVendorId() == 1155 && usbDevice.getProductId()==26433) ||
					 (usbDevice.getVendorId() == 1155 && usbDevice.getProductId()==22336) ){
				PrintTest_QR_LF(str, iPaperLen, 0);
			}
		}
	}	
	
	
	/**
	 * Renders the QR matrix one module row per buffer, packing two modules per byte and sending
	 * each buffer four times. Text of 242 or more characters returns before anything is sent; the
	 * count is of chars, not of GBK bytes.
	 */
	private void PrintTest_QR_LF(String str, int iPaperLen, int iPosition) {		
		int k=0;
		int iDataLen = 0;
		int m=0;
		int iOrderDiff = 4;
		int iBuffDiff = 0;
		int iQrLen = 0;
		int iLen=0;
		int iQrVersion = 3;
		int usbIndex = 0;
		int status = 0;
		
		usbIndex = PrintReady();
		if (usbIndex > 0) {
			usbIndex -= 1;
			
			USBPrint usbPrint = new USBPrint();
			byte[] d;
			try {
				d = str.getBytes("GBK");
				iDataLen = str.length();
				if(iDataLen < 70)
				{
					if(iPaperLen==80)
						iQrVersion=4;
					else
						iQrVersion=3;
				}
				else if(iDataLen < 100)
					iQrVersion = 4;
				else if(iDataLen < 134)
					iQrVersion = 5;	
				else if(iDataLen < 172)
					iQrVersion = 6;	
				else if(iDataLen < 196)
					iQrVersion = 7;
				else if(iDataLen < 242)
					iQrVersion = 8;
				else
					return;
				Qrcode qrcode = new Qrcode();
				qrcode.setQrcodeErrorCorrect('L');
				qrcode.setQrcodeEncodeMode('B');
				boolean[][] s = qrcode.calQrcode(d);
			
				iQrLen = s.length;
				// iLen = ceil(N*4/8) = ceil(N/2) bytes per module row. Example: N = 29 gives 116/8
				// = 14 with remainder 4, so iLen = 15 and the last byte holds one module in its
				// high nibble.
				iLen = iQrLen*4 /8;
				if(((iQrLen*4 )%8)!=0)
					iLen++;
				// 57 or 58 maps to 48 and every other value to 72; the result only matters for
				// centring, which needs iPosition other than 0.
				if((iPaperLen==57)||(iPaperLen==58))
					iPaperLen=48;
				else
					iPaperLen=72;
				if(iPosition==0)
					iBuffDiff=0;
				else
					iBuffDiff = ((iPaperLen - iLen ))/2;			
				// Layout: 4 header bytes, iBuffDiff zero bytes of left margin, then iLen module
				// bytes; header byte 2 holds (iLen + iBuffDiff) & 0xff. With N = 29 and no margin
				// the buffer is 19 bytes.
				byte[] prtbuff = new byte[iLen + iOrderDiff + iBuffDiff] ;
				for(int i1=0;i1<s.length;i1++)
				{
					prtbuff[0] = 0x1b; prtbuff[1] = 0x2a; prtbuff[2]=(byte)((iLen+iBuffDiff)&0x00ff); prtbuff[3]=0x00; 
					k=0;
					for(m=0; m<iBuffDiff; m++)
					{
						prtbuff[iOrderDiff+m]=0;
					}				
					// 每个字节存放两个模块，每个模块占4个点
					for(int j1=0;j1<s.length;j1++)
					{
						// Clearing first matters because prtbuff is reused for every module row
						// and only dark modules set bits.
						prtbuff[iBuffDiff + iOrderDiff + k]=0x00;
						if(s[i1][j1])
							prtbuff[iBuffDiff + iOrderDiff+k]=(byte) 0xf0;
						j1++;
						if(j1>=s.length)
							break;
						if(s[i1][j1])
							prtbuff[iBuffDiff +iOrderDiff+k]|=0x0f;
						k++;
					}
					// Only the status of the fourth send is checked, and a status message is
					// posted once per module row.
					status = usbPrint.print(mContext, list.get(usbIndex),prtbuff);
					status = usbPrint.print(mContext, list.get(usbIndex),prtbuff);
					status = usbPrint.print(mContext, list.get(usbIndex),prtbuff);
					status = usbPrint.print(mContext, list.get(usbIndex),prtbuff);
					if (status == 0) {
						thread_postmessage("print success");
					} else if (status == 1) {
						thread_postmessage("print fail");
					} else if (status == 2) {
						thread_postmessage("print fail exception");
					}	
				}
				
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Renders the matrix at 4x4 dots per module as bands 24 dots tall, each band one ESC * 0x21
	 * command of col three-byte columns ended by CR LF. Text of 242 or more characters sends
	 * nothing.
	 */
	private void PrintTest_QR_LF_Ext(String str, int iPaperLen, int iPosition) {		
		int i=0, j=0, x=0, y=0, k=0;
		int iDataLen = 0;
		int m=0 ; int n=0 ; 
		int iOrderDiff = 5;
		int iBuffDiff = 0;
		int iQrLen = 0;
		int iQrVersion = 3;
		int usbIndex = 0;
		int status = 0;
		int widthMax=0;
		int coli;

		usbIndex = PrintReady();
		if (usbIndex > 0) {
			usbIndex -= 1;
			
			USBPrint usbPrint = new USBPrint();
			byte[] d;
			try {
				d = str.getBytes("GBK");
				iDataLen = str.length();
				if(iDataLen < 70)
				{
					if(iPaperLen==80)
						iQrVersion=4;
					else
						iQrVersion=4;
				}
				else if(iDataLen < 100)
					iQrVersion = 5;
				else if(iDataLen < 134)
					iQrVersion = 7;	
				else if(iDataLen < 172)
					iQrVersion = 9;	
				else if(iDataLen < 196)
					iQrVersion = 10;
				else if(iDataLen < 242)
					iQrVersion = 11;
				else
					return;
				Qrcode qrcode = new Qrcode();
				qrcode.setQrcodeErrorCorrect('L');
				qrcode.setQrcodeEncodeMode('B');
				boolean[][] s = qrcode.calQrcode(d);
				if(iPaperLen==80)
					widthMax=576;
				else
					widthMax=384;
				iQrLen = s.length;
				// 每个模块放大为4x4点
				int height = (iQrLen * 4);
				int width  = (iQrLen * 4);
				// Each band covers 24 dots, that is six module rows. Example: N = 33 gives height
				// 132, row = (132 + 23) / 24 = 6 bands, col = 132 and a 403-byte command (5 + 396
				// + 2).
				int row = (height+23) / 24;
				// Clamping drops module columns past 144 (576/4) or 96 (384/4). Both limits divide
				// by 4, so the column loop always fills exactly col*3 bytes and stops just before
				// the CR LF.
				int col = width>widthMax? widthMax:width;
				int PicDataLen = col * 3;
				int DataLen = 5 + PicDataLen + 2;
				byte[] aCmdBuf = new byte[DataLen];
				byte[] aCmdBuf1 = new byte[3];
				byte[] aCmdBuf2 = new byte[2];
				aCmdBuf1[0] = 0x1b; aCmdBuf1[1] = 0x33; aCmdBuf1[2]=0x00; 
				aCmdBuf2[0] = 0x1b; aCmdBuf2[1] = 0x32; 
				aCmdBuf[0] = 0x1b; aCmdBuf[1] = 0x2a; aCmdBuf[2]=0x21;
				// Column count low byte first; 576 becomes 0x40 then 0x02.
				aCmdBuf[3] = (byte) (col % 256);
				aCmdBuf[4] = (byte) (col / 256);
				aCmdBuf[DataLen-2] = 0xd;
				aCmdBuf[DataLen-1] = 0x0a;
				// aCmdBuf1 goes out once before the bands and aCmdBuf2 once after, so every band
				// is sent between those two commands.
				status = usbPrint.print(mContext, list.get(usbIndex),aCmdBuf1);
				for(int rowi=0; rowi<row; rowi++) {
					int DataOffset = 5;
					x = 0 ; y = rowi;
					// coli steps by 4 because each module column yields four identical dot
					// columns; x is the module column being read.
					for( coli=0; coli<col; coli+=4) {
						k = 0 ;
						for( i=0; i<3; i++) {
							byte temp = 0x00;
							for( j=0; j<2; j++) {
								// Byte i takes module rows y*6 + 2i (high nibble) and y*6 + 2i + 1
								// (low nibble); rows at or past N stay white, which pads the last
								// band.
								if((y*6 + k<(iQrLen)) && s[y*6 + k][x])
								{
									if (j==0)
										temp = (byte) 0xf0;
									else
										temp|=0x0f;
								}
								k++;
							}
							aCmdBuf[DataOffset++] = temp;
						}
						// 同一列数据重复3次，横向放大
						for( m=0; m<3; m++) {
							for( n=0; n<3; n++)	{
								aCmdBuf[DataOffset] = aCmdBuf[DataOffset-3];
								DataOffset++;
							}
						}
						x++;
					}
					usbPrint.print(mContext, list.get(usbIndex),aCmdBuf);
				}
				usbPrint.print(mContext, list.get(usbIndex),aCmdBuf2);
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same band layout as PrintTest_QR_LF_Ext at 8x8 dots per module: a 24-dot band holds three
	 * module rows, each filling one whole byte.
	 */
	private void PrintTest_QR_LF_Ext_8(String str, int iPaperLen, int iPosition) {
		int i=0, j=0, x=0, y=0, k=0;
		int iDataLen = 0;
		int m=0 ; int n=0 ; 
		int iOrderDiff = 5;
		int iBuffDiff = 0;
		int iQrLen = 0;
		int iQrVersion = 3;
		int usbIndex = 0;
		int status = 0;
		int widthMax=0;
		int coli;

		usbIndex = PrintReady();
		if (usbIndex > 0) {
			usbIndex -= 1;
			
			USBPrint usbPrint = new USBPrint();
			byte[] d;
			try {
				d = str.getBytes("GBK");
				iDataLen = str.length();
				if(iDataLen < 70)
				{
					if(iPaperLen==80)
						iQrVersion=4;
					else
						iQrVersion=4;
				}
				else if(iDataLen < 100)
					iQrVersion = 5;
				else if(iDataLen < 134)
					iQrVersion = 7;	
				else if(iDataLen < 172)
					iQrVersion = 9;	
				else if(iDataLen < 196)
					iQrVersion = 10;
				else if(iDataLen < 242)
					iQrVersion = 11;
				else
					return;
				Qrcode qrcode = new Qrcode();
				qrcode.setQrcodeErrorCorrect('L');
				qrcode.setQrcodeEncodeMode('B');
				boolean[][] s = qrcode.calQrcode(d);
				if(iPaperLen==80)
					widthMax=576;
				else
					widthMax=384;
				iQrLen = s.length;
				// 每个模块放大为8x8点
				int height = (iQrLen * 8);
				int width  = (iQrLen * 8);
				// Example: N = 29 gives 232 dots, row = 255 / 24 = 10 bands covering 30 module
				// rows with the last one white, and col = 232, i.e. 29 module columns of 24 bytes.
				// The limits are 48 (384/8) and 72 (576/8) modules.
				int row = (height+23) / 24;
				int col = width>widthMax? widthMax:width;
				int PicDataLen = col * 3;
				int DataLen = 5 + PicDataLen + 2;
				byte[] aCmdBuf = new byte[DataLen];
				byte[] aCmdBuf1 = new byte[3];
				byte[] aCmdBuf2 = new byte[2];
				aCmdBuf1[0] = 0x1b; aCmdBuf1[1] = 0x33; aCmdBuf1[2]=0x00; 
				aCmdBuf2[0] = 0x1b; aCmdBuf2[1] = 0x32; 
				aCmdBuf[0] = 0x1b; aCmdBuf[1] = 0x2a; aCmdBuf[2]=0x21;
				aCmdBuf[3] = (byte) (col % 256);
				aCmdBuf[4] = (byte) (col / 256);
				aCmdBuf[DataLen-2] = 0xd;
				aCmdBuf[DataLen-1] = 0x0a;
				status = usbPrint.print(mContext, list.get(usbIndex),aCmdBuf1);
				for(int rowi=0; rowi<row; rowi++) {
					int DataOffset = 5;
					x = 0 ; y = rowi;
					for( coli=0; coli<col; coli+=8) {
						k = 0 ;
						for( i=0; i<3; i++) {
							byte temp = 0x00;
							// Byte i is 0xff when module row y*3 + i is dark in column x and 0
							// otherwise; rows past N stay white.
							if((y*3 + k<(iQrLen)) && s[y*3 + k][x] && j==0)
								temp = (byte) 0xff;
							k++;
							aCmdBuf[DataOffset++] = temp;
						}
						// 同一列数据重复7次，横向放大
						for( m=0; m<7; m++) {
							for( n=0; n<3; n++)	{
								aCmdBuf[DataOffset] = aCmdBuf[DataOffset-3];
								DataOffset++;
							}
						}
						x++;
					}
					usbPrint.print(mContext, list.get(usbIndex),aCmdBuf);
				}
				usbPrint.print(mContext, list.get(usbIndex),aCmdBuf2);
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same band layout at 6x6 dots per module; a 24-dot band holds four module rows, whose 6-bit
	 * runs cross byte boundaries.
	 */
	private void PrintTest_QR_LF_Ext_6(String str, int iPaperLen, int iPosition) {
		int i=0, j=0, x=0, y=0, k=0;
		int iDataLen = 0;
		int m=0 ; int n=0 ; 
		int iOrderDiff = 5;
		int iBuffDiff = 0;
		int iQrLen = 0;
		int iQrVersion = 3;
		int usbIndex = 0;
		int status = 0;
		int widthMax=0;
		int coli=0;

		usbIndex = PrintReady();
		if (usbIndex > 0) {
			usbIndex -= 1;
			
			USBPrint usbPrint = new USBPrint();
			byte[] d;
			try {
				d = str.getBytes("GBK");
				iDataLen = str.length();
				if(iDataLen < 70)
				{
					if(iPaperLen==80)
						iQrVersion=4;
					else
						iQrVersion=4;
				}
				else if(iDataLen < 100)
					iQrVersion = 5;
				else if(iDataLen < 134)
					iQrVersion = 7;	
				else if(iDataLen < 172)
					iQrVersion = 9;	
				else if(iDataLen < 196)
					iQrVersion = 10;
				else if(iDataLen < 242)
					iQrVersion = 11;
				else
					return;
				Qrcode qrcode = new Qrcode();
				qrcode.setQrcodeErrorCorrect('L');
				qrcode.setQrcodeEncodeMode('B');
				boolean[][] s = qrcode.calQrcode(d);
				if(iPaperLen==80)
					widthMax=576;
				else
					widthMax=384;
				iQrLen = s.length;
				// 每个模块放大为6x6点
				int height = (iQrLen * 6);
				int width  = (iQrLen * 6);
				// Example: N = 25 gives 150 dots, row = 173 / 24 = 7 bands covering 28 module
				// rows, and col = 150, i.e. 25 module columns of 18 bytes. The limits are 64
				// (384/6) and 96 (576/6) modules.
				int row = (height+23) / 24;
				int col = width>widthMax? widthMax:width;
				int PicDataLen = col * 3;
				int DataLen = 5 + PicDataLen + 2;
				byte[] aCmdBuf = new byte[DataLen];
				byte[] aCmdBuf1 = new byte[3];
				byte[] aCmdBuf2 = new byte[2];
				aCmdBuf1[0] = 0x1b; aCmdBuf1[1] = 0x33; aCmdBuf1[2]=0x00; 
				aCmdBuf2[0] = 0x1b; aCmdBuf2[1] = 0x32; 
				aCmdBuf[0] = 0x1b; aCmdBuf[1] = 0x2a; aCmdBuf[2]=0x21;
				aCmdBuf[3] = (byte) (col % 256);
				aCmdBuf[4] = (byte) (col / 256);
				aCmdBuf[DataLen-2] = 0xd;
				aCmdBuf[DataLen-1] = 0x0a;
				status = usbPrint.print(mContext, list.get(usbIndex),aCmdBuf1);
				for(int rowi=0; rowi<row; rowi++) {
					int DataOffset = 5;
					x = 0 ; y = rowi;
					for( coli=0; coli<col; coli+=6) {
						k = 0 ;
						m = 0 ;
						byte temp = 0x00;
						byte bTmp = 0x00;
						// 4个模块各占6位，共24位拼成3个字节
						for( i=0; i<4; i++) {
							bTmp = 0x00;
							if (y*4 + i < iQrLen && s[y*4 +i][x])
							{
								bTmp = 0x01;
							}
							for( n=0; n<6; n++) {
								// Bits fill from the top bit down: module 0 takes bits 7..2 of
								// byte 0, module 1 bits 1..0 of byte 0 and 7..4 of byte 1, module
								// 2 bits 3..0 of byte 1 and 7..6 of byte 2, module 3 bits 5..0 of
								// byte 2. After 24 bits exactly three bytes have been written.
								temp |= bTmp<<(8-1-m);
								m++;
								if(m==8) {
									aCmdBuf[DataOffset++] = temp;
									m = 0 ;
									temp = 0 ;
								}
							}
						}
						// 同一列数据重复5次，横向放大
						for( m=0; m<5; m++)	{
							for( n=0; n<3; n++)	{
								aCmdBuf[DataOffset] = aCmdBuf[DataOffset-3];
								DataOffset++;
							}
						}
						x++;
					}
					usbPrint.print(mContext, list.get(usbIndex),aCmdBuf);
				}
				usbPrint.print(mContext, list.get(usbIndex),aCmdBuf2);
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 *  发送给打印机的字符串指令 
	 */
	public static String GetPrtCmdString_LF() {  
		// new String(byte[]) decodes with the platform default charset, so the caller must encode
		// the string back with a charset that returns these same bytes before sending it.
		return new String(ba_PRT);
	}   
	
	
	public static String GetOpenCashBoxCmdString_LF() {  
		// ba_CashBox holds bytes above 0x7F, so whether this string round-trips to the same bytes
		// depends on the default charset.
		return new String(ba_CashBox);
	}   
	
	public static String GetDefFontCmdString_LF() {  
		return new String(ba_DefaultFont);
	}   
	
	public static String GetDWFontCmdString_LF() {  
		return new String(ba_DWFont);
	}   
	
	public static String GetDHFontCmdString_LF() {  
		return new String(ba_DHFont);
	}   
	public static String GetDHWFontCmdString_LF() {  
		return new String(ba_DHWFont);
	}   
	public static String GetCutPaperCmdString_LF() {  
		return new String(ba_CutPaper);
	}   
	/**
	 * Like the other argument-free *_LF setters, queues its code through SendCmd, returning 0 when
	 * queued and 1 when no printer is attached; the worker then sends the matching ba_ array
	 * unchanged.
	 */
	public int SetDefFontCmd_LF(){
		return SendCmd(null,1004);
	}
	private void SetDefFontCmd(){
		UsbPrint(ba_DefaultFont);  
	}
	public int SetDWFontCmd_LF() {
		return SendCmd(null,1005);
	}
	
	private void SetDWFontCmd(){
		UsbPrint(ba_DWFont);   		
	}
	public int SetDHFontCmd_LF() {
		return SendCmd(null,1006);
	}
	private void SetDHFontCmd(){
		UsbPrint(ba_DHFont);
	}
	public int SetDHWFontCmd_LF() {
		return SendCmd(null,1007);
	}
	private void SetDHWFontCmd(){
		UsbPrint(ba_DHWFont);
	}
	public int OpenCashBox_LF() {
		return SendCmd(null,1001);
	}
	private void OpenCashBox(){
		UsbPrint(ba_CashBox);
	}
	public int CutPaper_LF() {
		return SendCmd(null,1002);
	}
	private void CutPaper(){
		UsbPrint(ba_CutPaper);
	}
	/**
	 * Example: FeedPaper_LF((byte) 30) makes the worker send ba_FeedPaper[0], ba_FeedPaper[1] and
	 * 30.
	 */
	public int FeedPaper_LF(byte bPointLine) {
		byte[] bPointLine_1 = new byte[1];
		bPointLine_1[0] = bPointLine;
		return SendCmd(bPointLine_1,1003);
	}
	/**
	 * The array must hold at least one byte; only element 0 is used.
	 */
	private void FeedPaper(byte[] bPointLine){
		byte[] bPointLine_1 = new byte[3];
		bPointLine_1[0] = ba_FeedPaper[0];
		bPointLine_1[1] = ba_FeedPaper[1];
		bPointLine_1[2] = bPointLine[0];  
		UsbPrint(bPointLine_1);
	}

	public int SetSelfTest_LF() {
		return SendCmd(null,1011);
	}
	/**
	 * Chooses by product id: 30016 gets ba_SelfTest_LF_Ext, 26433 and 22336 get ba_SelfTest_LF.
	 * The PrintReady here and the one inside UsbPrint each run a device search and a permission
	 * check.
	 */
	private void SelfTest(){
		int usbIndex=0;		
		usbIndex=PrintReady();
		if (usbIndex > 0) {
			usbIndex -= 1;
			UsbDevice usbDevice = list.get(usbIndex).getDriver().getDevice();
			if (usbDevice.getVendorId() == 1155 && usbDevice.getProductId()==30016) {
				SelfTest_LF_Ext();
			}
			else if ((usbDevice.getVendorId() == 1155 && usbDevice.getProductId()==26433) ||
					 (usbDevice.getVendorId() == 1155 && usbDevice.getProductId()==22336) ){
				SelfTest_LF();
			}
		}		
	}
	private void SelfTest_LF(){
		UsbPrint(ba_SelfTest_LF);
	}
	private void SelfTest_LF_Ext(){
		UsbPrint(ba_SelfTest_LF_Ext);
	}
	/**
	 * Same shape as FeedPaper_LF: ba_LineSpace's two bytes followed by the given byte.
	 */
	public int SetLineSpaceCmd_LF(byte bLineSpace){
		byte[] bLineSpace_1 = new byte[1];
		bLineSpace_1[0] = bLineSpace;
		return SendCmd(bLineSpace_1,1008);
	}
	
	private void SetLineSpaceCmd(byte[] bLineSpace){
		byte[] bLineSpace_1 = new byte[3];
		bLineSpace_1[0] = ba_LineSpace[0];
		bLineSpace_1[1] = ba_LineSpace[1];
		bLineSpace_1[2] = bLineSpace[0];
		UsbPrint(bLineSpace_1);
	}
	
	/**
	 * The array is held by reference in the queued Message, so changing it before the worker sends
	 * it changes what the printer receives.
	 */
	public int Send_Data_Cmd_LF(byte[] Data_Cmd){
		return SendCmd(Data_Cmd,1016);
	}
	private void Send_Data_Cmd(byte[] Data_Cmd)	{
		UsbPrint(Data_Cmd);
	}
	/**
	 * Enqueuer for commands whose argument fits in obj, null for none. Returns 0 once queued, or 1
	 * with a "printer no found" Toast when the search finds no accepted device.
	 */
	private int SendCmd(Object ObValue, int iID){
		int iRet = 1;
		if(SearchUsbPrinter()>0 ) {	  
				Message msg = Message.obtain();  
				msg.obj = ObValue;
				msg.what = iID;
				Mymessagequeue_Offer(msg);
				iRet = 0;
		 }
		 
		else{
			postmessage("printer no found");
		}
		 return iRet;
	}
	/**
	 * Returns the USBPrint status, or 1 when PrintReady yields no printer; every command routed
	 * here reports with the "Feed Paper" wording whatever bytes it sent.
	 */
	private int UsbPrint(byte[] baData){
		int usbIndex = 0;
		int status = 1;
		usbIndex = PrintReady();
		
		if (usbIndex > 0) {
			usbIndex -= 1;
			USBPrint usbPrint = new USBPrint();
			status = usbPrint.print(mContext, list.get(usbIndex),baData);
			if (status == 0) {
				thread_postmessage("Feed Paper success");
			} else if (status == 1) {
				thread_postmessage("Feed Paper fail");
			} else if (status == 2) {
				thread_postmessage("Feed Paper fail exception");
			}
		}
		return status;
	}
	public int PrintInitSet_LF() {
		return SendCmd(null,1009);
	}
	private void PrintInitSet(){
		UsbPrint(ba_InitSet);
	}
	/** 打印条形码
	 * height: 1-255  
	 * barcodetype: 0-6 或 65-75
	 */
	public int PrintBarcode_LF(int height,int barcodetype, String barcode) {
		// Arguments are checked only later on the worker, so 0 here means queued, not that
		// PrintBarcode will accept the text.
		int iRet = 1;
		if(SearchUsbPrinter()>0 ) {	  
			Message msg = Message.obtain();  
            msg.what = 1012;
            Bundle b=new Bundle();
            b.putInt("height", height);
            b.putInt("barcodetype", barcodetype);
            b.putString("barcode", barcode);
            msg.setData(b);
            Mymessagequeue_Offer(msg);
			iRet = 0;
			}
		else{
			postmessage("printer no found");
		}
		return iRet;
	}
	/**
	 * Fixes type 73, which PrintBarcode builds with a length byte and two extra leading data
	 * bytes.
	 */
	public int PrintBarcode_128_LF(int height,String barcode){//barcodetype: 73
		return PrintBarcode_LF(height,73,barcode);
	}
	/**
	 * Sends a height command only for heights 1..255, then one barcode command. Returns silently
	 * on empty text, a type outside 0..6 and 65..75, a length outside the selected case's range,
	 * or a character outside the type's set.
	 */
	private void PrintBarcode(int height,int barcodetype, String barcode) {
		int i=0,j=0,k=0,usbIndex=0,status=0;
		// barcode must not be null: its length is read here, on the worker, before any check.
		int n=barcode.length();
		byte[] mCmd;
		byte[] mCmd_1,mCmd_2=null;
		mCmd = new byte[3];
		// n + 7 fits the longest layout, type 73: 4 header bytes, 2 prefix bytes, n data bytes and
		// a line feed.
		mCmd_1 = new byte[n + 7];
		usbIndex=PrintReady();
		if (usbIndex > 0) {
			usbIndex -= 1;
			thread_postmessage("get permission");
			USBPrint usbPrint = new USBPrint();
			// The height command goes out before the text is validated, so it is sent even when
			// the barcode itself is then rejected and nothing else follows.
			if (height >= 1 && height <= 255) {
				mCmd[0] = 0x1D;// 指令
				mCmd[1] = 0x68;// 设置条码高度的指令
				mCmd[2] = (byte) height;// 条码高度
				status = usbPrint.print(mContext, list.get(usbIndex),mCmd);
			} 
			i = barcode.length();// 取条码长度
			// The bytes come from the platform default charset, while i and n count chars.
			byte[] data = barcode.getBytes();
			if (i <= 0) {
				return;
			}
			//barcodetype : 0-6 or 65-75
			if((barcodetype>=0 && barcodetype <= 75) && (barcodetype<=6 || barcodetype>=65)){
				if (n >= 1 && n <= 255 ) {
					mCmd_1[0] = 0x1d;
					mCmd_1[1] = 0x6B;
					mCmd_1[2] = (byte) barcodetype;
					// Types 65..75 carry a byte count in mCmd_1[3] and their data from index 4;
					// types 0..6 put their data from index 3 and end it with a 0 byte instead.
					if (barcodetype>=65 && barcodetype <= 75)
						mCmd_1[3] = (byte)(data.length);
					
					// Each case checks the char count, then copies byte by byte and returns
					// without printing at the first byte outside its set; the digit-only cases
					// accept 48..57, '0' to '9'.
					switch (barcodetype)	{
					case 0:
						if (i < 11 || i > 12) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 3] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 1:
						if (i < 11 || i > 12) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 3] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 2:
						if (i < 12 || i > 13) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 3] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 3:
						if (i < 7 || i > 8) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 3] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					// '-'..'9' spans '-', '.', '/' and the ten digits.
					case 4:
						if (i < 1 || i > 255) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]==' '||
		            			data[k]=='$'||
		            			data[k]=='%'||
		            			(data[k]>='-'&&data[k]<='9')||
		            			(data[k]>='A'&&data[k]<='Z')||
		            			data[k]=='+')
		            		{
		            			mCmd_1[j + 3] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 5:
						// Any positive even count of digits; the upper bound comes only from the
						// earlier n <= 255 check.
						if (i < 1 ||(i%2)!=0) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 3] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 6:
						if (i < 1 || i > 255) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		// '-'..':' spans '-', '.', '/', the digits and ':'.
		            		if(data[k]=='$'||
		            			(data[k]>='-'&&data[k]<=':')||
		            			(data[k]>='A'&&data[k]<='Z')||
		            			data[k]=='+')
		            		{
		            			mCmd_1[j + 3] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;						
					case 7:
						if (i < 12 || i > 13) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 3] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 8:
						if (i < 7 || i > 8) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 3] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					default:
						break;
					}
					
					// For a given type only one of the two switches copies data; the other falls
					// to its default.
					switch (barcodetype)	{
					case 65:
						if (i < 11 || i > 12) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 4] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 66:
						if (i < 11 || i > 12) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 4] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 67:
						if (i < 12 || i > 13) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 4] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 68:
						if (i < 7 || i > 8) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 4] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 69:
						if (i < 1 || i > 255) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]==' '||
		            			data[k]=='$'||
		            			data[k]=='%'||
		            			(data[k]>='-'&&data[k]<='9')||
		            			(data[k]>='A'&&data[k]<='Z')||
		            			data[k]=='+')
		            		{
		            			mCmd_1[j + 4] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 70:
						if (i < 1 || i > 255 || (i%2)!=0) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 4] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 71:
						if (i < 1 || i > 255) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]=='$'||
		            			(data[k]>='-'&&data[k]<=':')||
		            			(data[k]>='A'&&data[k]<='Z')||
		            			data[k]=='+')
		            		{
		            			mCmd_1[j + 4] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 72:
						if (i < 1 || i > 255 ) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>127 && data[k]<0)
		            			continue;
		            		mCmd_1[j + 4] = data[k];
		            		j++;
		            		k++;
		            	}
						break;
					case 73:
						if (i < 1 || i > 255 ) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>127 && data[k]<0)
		            			return;
		            		mCmd_1[j + 4] = data[k];
		            		j++;
		            		k++;
		            	}
		            	// CODE128 数据前加 "{B" 选择字符集B
            			mCmd_1[0] = 0x1d;
            			mCmd_1[1] = 0x6B;
            			mCmd_1[2] = 0x49;
            			// Example: "ABC" gives 1D 6B 49 05 7B 42 41 42 43 0A, ten bytes;
            			// everything the first copy loop wrote from index 4 on is overwritten
            			// here.
            			mCmd_1[3] = (byte) (data.length + 2);
            			mCmd_1[4] = 0x7B;
            			mCmd_1[5] = 0x42;
            			j=0;
            			k=0;
		            	while(j<i)		            	
		            	{
		            		if(data[k]>127 && data[k]<0)
		            			continue;
		            		mCmd_1[j + 6] = data[k];
		            		j++;
		            		k++;
		            	}
		            	// j grows by the two prefix bytes so the shared tail puts the line feed
		            	// right after the data, at index i + 6.
		            	j=j+2;
						break;
					case 74:
						if (i < 12 || i > 13) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 4] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					case 75:
						if (i < 7 || i > 8) {
		            		return;
		            	} 
		            	while(j<i)		            	
		            	{
		            		if(data[k]>=48 && data[k]<=57)
		            		{
		            			mCmd_1[j + 4] = data[k];
		            			j++;
		            			k++;
		            		}
		            		else
		            			return;
		            	}
						break;
					default:
						break;
					}	
					// 0..8 covers the types whose data ends with a 0 byte at j + 3.
					if (barcodetype>=0 && barcodetype <= 8)
					{						
						mCmd_1[j+3]=0x00;
					}
					// Example: type 3 with "1234567" puts data at 3..9, the 0 byte at 10, the line
					// feed at 11 and sends 12 bytes; type 67 with 12 digits has length byte 12,
					// data at 4..15, the line feed at 16 and sends 17 bytes.
					mCmd_1[j + 4] = 0x0a;					
					int iNum = j + 5;
					// Copies just the used prefix so the unused tail of mCmd_1 is not sent.
					mCmd_2=new byte[iNum];
					for(i=0;i<iNum;i++)
					{
						mCmd_2[i]=mCmd_1[i];
					}
					status = usbPrint.print(mContext, list.get(usbIndex),mCmd_2);
					if (status == 0) {
						thread_postmessage("print success");
					} else if (status == 1) {
						thread_postmessage("print fail");
					} else if (status == 2) {
						thread_postmessage("print fail exception");
					}
				}
			}
			
		}
	}

	/**
	 * Accepts 2..6 only; anything else returns 2 at once, with no device search and nothing
	 * queued.
	 */
	public int SetBarCodeWidth_LF(byte barwidth){
		byte[] bBarwidth_1 = new byte[1];
		if ((barwidth >= 2) && (barwidth <= 6)) {
			bBarwidth_1[0] = barwidth;
			return SendCmd(bBarwidth_1,1013);
		}
		return 2;
	}
	private void SetBarCodeWidth(byte[] bBarCodeWidth){
		byte[] bBarCodeWidth_1 = new byte[3];
		bBarCodeWidth_1[0] = ba_BarCodeWidth[0];
		bBarCodeWidth_1[1] = ba_BarCodeWidth[1];
		bBarCodeWidth_1[2] = bBarCodeWidth[0];		
		UsbPrint(bBarCodeWidth_1);
	}
	/**
	 * Values above 3 return 2 without queuing; negative values pass this test and are sent as
	 * their low byte, e.g. -1 as 0xff.
	 */
	public int SetBarCodeHRI_LF(int iHri){
		byte[] bHri_1 = new byte[1];
		if(iHri>3)
			return 2;
		bHri_1[0] = (byte) (iHri & 0xff);
		return SendCmd(bHri_1,1014);
	}
	private void SetBarCodeHRI(byte[] bHri){
		byte[] bHri_1 = new byte[3];
		bHri_1[0] = ba_Hri[0];
		bHri_1[1] = ba_Hri[1];
		bHri_1[2] = bHri[0];
		UsbPrint(bHri_1);
	}

	/**
	 * The Bitmap is queued by reference and read on the worker, so it should not be recycled or
	 * changed until it has been printed.
	 */
	public int Prt_BitMap_LF(Bitmap bitmap,int iPaperLen){		
		int iRet = 1;
		if(SearchUsbPrinter()>0 ) {	  
			Message msg = Message.obtain();  
            msg.obj = bitmap;
            msg.arg1 = iPaperLen ;
            msg.what = 1015;
            Mymessagequeue_Offer(msg);
			iRet = 0;
		}
		else{
			postmessage("printer no found");
		}
		return iRet;
	}
	
	/**
	 * Sends aCmdBuf1, then the whole image as one buffer of bands, then aCmdBuf2; none of the
	 * three statuses is reported. 80 paper allows 552 dot columns, any other value 360.
	 */
	private void PrtBitMap(Bitmap bitmap,int iPaperLen) {		
		int usbIndex=0,status=0;
		Bitmap Bitmap_Data = null;
		byte[] prtbuff = null ;
		usbIndex=PrintReady();
		if (usbIndex > 0) {
			usbIndex -= 1;
			USBPrint usbPrint = new USBPrint();
			byte[] aCmdBuf1 = new byte[3];
			byte[] aCmdBuf2 = new byte[2];
			aCmdBuf1[0] = 0x1b; aCmdBuf1[1] = 0x33; aCmdBuf1[2]=0x00; 
			aCmdBuf2[0] = 0x1b; aCmdBuf2[1] = 0x32; 
			status = usbPrint.print(mContext, list.get(usbIndex),aCmdBuf1);
			Bitmap_Data = compressBitmap_new(bitmap,iPaperLen);
			prtbuff = draw2PxPoint_new(Bitmap_Data,iPaperLen);
			status = usbPrint.print(mContext, list.get(usbIndex),prtbuff);
			status = usbPrint.print(mContext, list.get(usbIndex),aCmdBuf2);
		}
	}
	
	
	
	/**
     * 灰度图片黑白化，黑色是1，白色是0
     * @param x   横坐标
     * @param y   纵坐标
     * @param bit  位图
     * @return
     */
    private byte px2Byte(int x, int y, Bitmap bit){
        byte b;
        // Alpha lays the color over white paper, so transparent pixels print white.
        int pixel = bit.getPixel(x, y);
        int alpha = pixel >>> 24;
        int red = (pixel & 0x00ff0000 ) >> 16; // 取高两位
        int green = (pixel & 0x0000ff00) >> 8; // 取中两位
        int blue = pixel & 0x000000ff; // 取低两位
        // Example: opaque pure red (255, 0, 0) has luma 76, below 128, so it prints black; black
        // at alpha 128 gives 0 + 127 = 127, still black, while at alpha 127 it gives 128, white.
        int gray = RGB2Gray(red, green, blue) * alpha / 255 + 255 - alpha;
        if(gray<128){
            b=1;
        }else{
            b=0;
        }
        return b;
    }
    /**
     * The weights sum to 1, so results stay within 0..255; the cast truncates toward zero.
     */
    private int RGB2Gray(int r, int g, int b) {
        return (int)(0.29900 * r + 0.58700 * g + 0.11400 * b);  //灰度转化公式
    }
     
    // 固定按360点宽、15行(每行24点)生成 ESC * 33 位图数据
    private byte[] draw2PxPoint(Bitmap bit){
        // 16290 = 15 bands of (5 header bytes + 360 x 3 column bytes + 1 line feed) = 15 x 1086;
        // header bytes 104 and 1 give 104 + 1 x 256 = 360. The bitmap must be at least 360 x 360,
        // since every pixel of that square is read.
        byte[] data = new byte[16290];
        int k=0;
        for(int j=0;j<15;j++){
        	data[k++]=0x1b; data[k++]=0x2a; data[k++]=0x21;
        	data[k++]=104;  data[k++]=1;
        	for(int i=0;i<360;i++){
        		for(int m=0;m<3;m++){
        			for(int n=0;n<8;n++){
        				byte b = px2Byte(i, j*24+m*8+n, bit);
        				data[k]+= data[k] + b;  // 每个像素值为0或1，逐位移入，组成一个字节
        			}
        			k++;
        		}
        	}
        	data[k++]=10;
        }
        return data;
    }
    
    private byte[] draw2PxPoint_new(Bitmap bit, int iPaperLen) {
        // 80 paper takes up to 552 columns, any other paper up to 360: col = min(width, widthMax).
        int k=0;
        int i=0;
        int j=0;
        int m=0 ; int n=0 ;
        int widthMax=0;        
        
        if(iPaperLen==80)
			widthMax=552;
		else
			widthMax=360;
        int width = bit.getWidth();
        int height = bit.getHeight();
        int row = (height+23) / 24 ;
        int col = width>widthMax? widthMax:width;
        // Each band needs 5 header bytes, col x 3 data bytes and CR LF, hence col x 3 + 7.
        // Example: a 552 x 276 image gives row = 299 / 24 = 12 and 12 x 1663 = 19956 bytes.
        byte[] data = new byte[(col * 3 + 7) * row ];

        k=0;
        for(j=0;j<row;j++)
        {
        	data[k++]=0x1b; data[k++]=0x2a; data[k++]=0x21;
        	data[k++] = (byte) (col % 256);
            data[k++] = (byte) (col / 256);   
        	for(i=0;i<col;i++)
        	{
        		for(m=0;m<3;m++){
        			data[k] = 0x00;
            		for(n=0;n<8;n++){
            			if(j*24+m*8+n<height)
            			{
            				byte b = px2Byte(i, j*24+m*8+n, bit);
            				// data[k] = 2*data[k] + b shifts left one bit per dot, so the topmost
            				// of the 8 dots ends in bit 7. Rows past the height shift in white.
            				data[k]+= data[k] + b;  // 每个像素值为0或1，逐位移入，组成一个字节
            			}
            			else
            				data[k]+= data[k];
            		}
            		k++;
            	}
        	}
        	data[k++] = 0x0d;
            data[k++] = 0x0a;
        }
        
        return data;
    }
    
    /**
     * Builds four 24-dot bands of 96 columns, 294 bytes each: 5 header bytes, 96 x 3 column bytes
     * and a line feed. by[l] is read from dot row 7 - l and changePointPx1 puts it in bit l, so
     * the top dot of each group lands in bit 7. The bitmap must be at least 96 x 96.
     */
    private byte[] pic2PxPoint(Bitmap bit){
        byte[] data = new byte[1230];
        int k=0;
        for(int i=0;i<4;i++){
        	data[k++]=0x1b;
        	data[k++]=0x2a;
        	data[k++]=0x21;
        	data[k++]=96;
        	data[k++]=0;
        	for(int x=0;x<96;x++){
        		for(int j=0;j<3;j++){
        			byte[] by = new byte[8];
        			for(int l=0;l<8;l++){
        				byte b = px2Byte(x, i*24+j*8+7-l, bit);
        				by[l]=b;
        			}
        			data[k] = (byte)changePointPx1(by);
        			k++;
        		} 
        	}
        	data[k++]=10;
        }
        return data;
    }
    
	/**
	* compress Picture：图像数据压缩到96X96
	* @param bitmapOrg处理前图像数据
	*  @return resultBitmap处理后图像数据 
	 */ 
	private Bitmap compressPic(Bitmap bitmapOrg) { 
	 // 获得图片的宽高
	 int width = bitmapOrg.getWidth();
	 int height = bitmapOrg.getHeight();
	 // 设置想要的大小 
	 int newWidth = 96;
	 int newHeight = 96;
	 // Both axes are stretched to exactly 96 independently, so aspect ratio is not kept; a 200 x
	 // 100 source shrinks to 0.48 of its width and 0.96 of its height.
	 Bitmap targetBmp = Bitmap.createBitmap(newWidth, newHeight,
	 Bitmap.Config.ARGB_8888);
	 
	 Canvas targetCanvas = new Canvas(targetBmp);
	 // White fill first, so transparent areas end up white.
	 targetCanvas.drawColor(0xffffffff);
	 targetCanvas.drawBitmap(bitmapOrg, new Rect(0, 0, width, height), new Rect(0, 0,newWidth, newHeight), null);
	 return targetBmp; 
	}
	
	/**
	 * Scales each axis on its own to 360, so a 720 x 360 source is halved in width and left
	 * unchanged in height.
	 */
	private Bitmap compressBitmap(Bitmap bitmapOrg) { 
		 // 获得图片的宽高
		 int width = bitmapOrg.getWidth();
		 int height = bitmapOrg.getHeight();
		 // 设置想要的大小 
		 int newWidth = 360;
		 int newHeight = 360;
		 float scaleWidth = (float)newWidth/width;
		 float scaleHeight = (float)newHeight/height;
		 // 取得想要缩放的matrix参数
		 Matrix matrix = new Matrix();
		 matrix.postScale(scaleWidth,scaleHeight);
		 // 得到新的图片
		 return Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
	}
	
	/**
	 * Keeps aspect ratio by applying one width-based factor to both axes. Example: 80 paper and an
	 * 800 x 400 image give 552/800 = 0.69 and a 552 x 276 result. A 560-wide image on 80 paper
	 * stays 1:1, and draw2PxPoint_new keeps only its first 552 columns.
	 */
	private Bitmap compressBitmap_new(Bitmap bitmapOrg, int iPaperWidth) { 
		int WidthDef=360;
		int WidthDef_1=552;
		 // 获得图片的宽高
		 int width = bitmapOrg.getWidth();
		 int height = bitmapOrg.getHeight();
		 // 设置想要的大小 
		 int newWidth = 360;
		 int newHeight = 360;
		 float scaleWidth = (float)newWidth/width;
		 float scaleHeight = (float)newHeight/height;
		 if(iPaperWidth==80)
		 {
			 if(width>=576)
			 {
				 newWidth=WidthDef_1;
				 scaleWidth = (float)newWidth/width;
				 scaleHeight = (float)newWidth/width;
			 }
			 else{
				 scaleWidth=1;
				 scaleHeight = 1;
			 }
		 }
		 else{
			 if(width>=384)
			 {
				 newWidth=WidthDef;
				 scaleWidth = (float)newWidth/width;
				 scaleHeight = (float)newWidth/width;
			 }
			 else{
				 scaleWidth=1;
				 scaleHeight = 1;
			 }
		 }
		 // 取得想要缩放的matrix参数
		 Matrix matrix = new Matrix();
		 matrix.postScale(scaleWidth,scaleHeight);
		 // 得到新的图片
		 return Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
	}
	// 把0/1数组按位组合成一个整数，第j个元素对应第j位
	private int changePointPx1(byte[] arry) {		
		int n;
		int j = 0;
		n = 0;
		for(j=0;j<arry.length;j++)
		{
			if (arry[j] == 1)
				n = n | (1 << j);
		}
		return n;
	}
	/**
	 * Packs with the first element highest, the reverse of changePointPx1: n = 2n + cc[i] puts
	 * cc[0] in bit 7, so {1,0,0,0,0,0,0,0} gives (byte) 0x80 = -128. The array must have at least
	 * 8 elements.
	 */
	private byte changePointPx(byte[] cc) {
		byte n = 0 ;
		for (int i = 0; i < 8; i++) {
			n += n + cc[i];
		}
		return n;
	}
	
	private byte[] getPicPx(Bitmap bitmap){
        int pixels[] = new int [bitmap.getWidth()* bitmap.getHeight()];
        bitmap.getPixels( pixels, 0,  bitmap.getWidth(),  0,  0,
        		bitmap.getWidth(),
        		bitmap.getHeight());
        for( int i = 0 ; i < pixels .length; i ++){
                 int clr = pixels[i];
                 int red = (clr & 0x00ff0000) >> 16; // 取高两位
                 int green = (clr & 0x0000ff00) >> 8; // 取中两位
                 int blue = clr & 0x000000ff; // 取低两位
                 System.out.println( "r=" +red+ ",g=" +green+ ",b=" +blue);
        }
		return null;
	}

}
