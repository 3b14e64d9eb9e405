/*
 * Drives a USB key through HID feature reports. Most private helpers open the device, place a
 * command code in byte 1 of a send buffer, send it with SET_REPORT, usually read one GET_REPORT
 * answer, close the connection and record failures as negative codes in the shared lasterror
 * field. Most public methods hold the fair semaphore hsignal around these helpers so guarded
 * request/answer pairs cannot interleave; the SM2, PIN, SetCal and FindPort_2/FindPort_3 calls
 * skip it. Large transfers are split into chunks one frame carries, with hex, GB2312 text and byte
 * arrays converted between. EnCode and DeCode form a software 8-byte block cipher.
 */
package SoftKey.CD8;

import SoftKey.CD8.SM3.SM2SM3;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

/**
 * Each instance wraps one UsbManager. lasterror, the staging buffers and the key strings belong to
 * the instance, so every device passed to its methods shares them.
 */
public class D8
{
	//产品标识VID和PID
	private static final int VID = 0x3689;
	private static final int PID = 0x8762;
	//新卡产品标识VID和PID
	private static final int VID_NEW = 0x3689;
	private static final int PID_NEW = 0x2020;
	
	/**
	 * A third accepted vendor/product pair; FindPort matches a device against any of the three
	 * pairs.
	 */
	private static final int VID_NEW_2 = 0x2020;
	private static final int PID_NEW_2 = 0x2020;
	
	/**
	 * Command codes for the 255-byte frames go in byte 1 of the send buffer. Their answer starts
	 * with a two-byte code that HandleTransferEx turns into lasterror, and any answer data follows
	 * from byte 2.
	 */
	private static int YTDOWNLOAD = 0x80;
	private static int START_DOWNLOAD = 0x81;
	private static int RUN_FUNCTION = 0x82;//answer code(2 bytes)
	private static int SET_VAR = 0x84;//answer code(2 bytes) 
	private static int GET_VAR = 0x85;//answer code(2 bytes) +returnval(DATALEN)
	private static int SET_DOWNLOAD_KEY = 0x86;
	private static int OPEN_KEY = 0x87; //answer code(2 bytes) 
	private static int CLOSE_KEY = 0x88; //answer code(2 bytes) 
	private static int CONTINUE_FUNCTION = 0x89;
	
	private static int GET_API_PARAM = 0x8a;
	private static int SET_API_PARAM = 0x8b;
	private static int GETFUNCVER = 0x8c;
	
	private static int WRITE_NEW_EPROM = 0x8d; //answer code(2 bytes) 
	private static int READ_NEW_EPROM = 0x8e; //answer code(2 bytes) + data
	private static int SET_PWD = 0x8f;
	
	
	
	/**
	 * Field widths in bytes: ID_LEN is the id length GetChipID and GetProduceDate read, PIN_LEN
	 * the width of the user-name and PIN fields in SM2 frames, and NEW_PWD_LEN the width of each
	 * password field in the 255-byte EPROM and password frames.
	 */
	private static byte ID_LEN = 16;
	private static byte PIN_LEN  = 16;
	private static byte NEW_PWD_LEN = 9;
	private static byte ECC_MAXLEN  = 32;
	private static byte SM2_USENAME_LEN = 80;
	
	/**
	 * MAX_BUF_SIZE is one full 255-byte frame, MAX_TRANSE_LEN the 21 bytes moved by the older
	 * memory and counter commands, SM2_MAX_TRANSE_LEN the frame length for SM2 commands, and
	 * MAX_LEN the highest address YReadEx and YWriteEx accept.
	 */
	private static int MAX_BUF_SIZE  = 255;
	private static byte MAX_TRANSE_LEN = 21;
	private static int SM2_MAX_TRANSE_LEN  = 255;
	private static short MAX_LEN  = 494;
	
	/**
	 * Each SM2 encryption adds 0x61 = 97 bytes, so a full 128-byte plaintext chunk becomes
	 * MAX_DECLEN = 225 bytes of ciphertext. SM2_DecBuf cuts its input at 225 bytes to undo
	 * SM2_EncBuf's 128-byte chunks.
	 */
	private static byte SM2_ADDBYTE = 0x61;
	private static int MAX_ENCLEN  = 128;
	private static int MAX_DECLEN  = (MAX_ENCLEN + SM2_ADDBYTE);
	
	/**
	 * SM2 command codes placed in byte 1 of a 255-byte frame. The answers to those sent here
	 * report success as 0x20 in byte 0 rather than 0.
	 */
	private static byte SET_PIN = 0x36;
	private static byte MYENC = 0x34;
	private static byte MYDEC = 0x35;
	private static byte GEN_KEYPAIR = 0x37;
	private static byte SET_ECC_KEY = 0x32;
	private static byte SET_ECC_PARA =0x30 ;
	private static byte GET_ECC_KEY = 0x33;
	private static byte GET_ECC_PARA = 0x31;
	
	/**
	 * YTSIGN_2 and GET_CHIPID share the value 0x53; NT_Sign_2 and NT_GetChipID each place it in
	 * byte 1 of their own frame layout.
	 */
	private static byte YTVERIFY = 0x52;
	private static byte YTSIGN = 0x51;
	private static byte YTSIGN_2 = 0x53;
	
	
	private static byte GET_CHIPID = 0x53;
	private static byte CHECK_NUMBER = 0x75;	
	private static byte SET_NUMBER_AUTH = 0x76;
	private static byte SET_BIND_AUTH = 0x77;
	private static byte SET_DATE_AUTH = 0x78;
	private static byte CHECK_DATE = 0x79;
	private static byte CHECK_BIND = 0x7A;
	private static byte GET_LIMIT_DATE = 0x71;
	private static byte SET_LIMIT_DATE = 0x72;
	private static byte GET_USER_ID = 0x73;
	private static byte GET_LEAVE_NUMBER = 0x74;
	private static byte GET_LEAVE_DAYS = 0x7b;
	private static byte GET_BIND_INFO = 0x7c;
	
	
	private static int YTSUCCESS = 0;
	
	/**
	 * ERR_SET_REPORT is -94 and ERR_GET_REPORT -93, set when a control transfer returns a negative
	 * count. NOUSBKEY (-92) is set when FindPort runs out of matching devices.
	 */
	private static int ERR_SET_REPORT = -0x5e;
	private static int ERR_GET_REPORT = -0x5D;
	private static int NOUSBKEY = -0x5C;
	
	/**
	 * Codes set by the SM2 helpers: USBStatusFail when answer byte 0 is not 0x20, FAILPINPWD when
	 * the PIN or user-name byte is not 0x20, FAILENC when answer byte 1 is 0, and FAILEDGENKEYPAIR
	 * when key generation reports a bad status.
	 */
	private static int USBStatusFail = -50; 
	private static int FAILENC  =  -22;
	private static int FAILDEC   = -23;
	private static int FAILEDGENKEYPAIR =  -21;
	private static int FAILPINPWD  = -24;
	
	private static int OVER_BIND_SIZE = -8035;
	private static int CANNOT_OPEN_BIN_FILE = -8017;
	private static int CAN_NOT_READ_FILE = -8026;
	private static int OVER_KEY_LEN = -8025;
	private static int MAX_BIND_MAC_SIZE = 200;
	
	private static int FUNCTION_LENGTH_NAME_MORE_THEN_25 = -79;
	
	
	/**
	 * MAX_KEY_LEN caps the hex key string OpenKey accepts at 16 characters, which is 8 bytes.
	 * MAX_FUNNAME caps RunFuntion's name length plus one at 25.
	 */
	private static byte MAX_KEY_LEN = 16;
	private static byte MAX_FUNNAME = 25;
	
	/**
	 * Payload sizes left in a 255-byte frame after its header: 255-1-1-1 = 252, then 255-1-1-4 =
	 * 249 for SetVar/GetVar, whose data starts at byte 6, and 255-2-1-1 = 251.
	 */
	private static int DOWNLOAD_SIZE = 255 - 1 - 1 - 1;
	private static int TRANSFER_VAR_SIZE = 255 - 1 - 1 - 4;
	private static int GETDATA_BUF_SIZE = 255 - 2 - 1 - 1;
	
	private static byte VERF_CODE_SIZE = 8;
	
	/**
	 * 255 - (2*9 + 5) = 232 data bytes per EPROM frame. The command sits at byte 1, the address
	 * from byte 2, the length at byte 4, two 9-byte passwords at 5 and 14, and the data from byte
	 * 23, so 23 + 232 fills the frame.
	 */
	private static int NEW_EPROM_TRANSFER_SIZE = 255 - (2 * NEW_PWD_LEN + 5);
	
	/**
	 * Staging area for YReadEx, YWriteEx, GetBuf and SetBuf. Index 0 corresponds to the P_ADDR
	 * passed to YReadEx or YWriteEx, not to device address 0.
	 */
	private byte[] Buffer = new byte[2*1024];
	
	/**
	 * Eight-byte block for SetEncBuf/GetEncBuf; Cal and Cal_New replace it in place with the
	 * device's result.
	 */
	private byte[] EncBuffer = new byte[8];
	private UsbManager mUsbManager;
	/**
	 * NT_Read stores bytes 0-3 of its answer here, and ReadDword assembles them after the
	 * connection is closed.
	 */
	private byte g_ele1,g_ele2,g_ele3,g_ele4;
	/**
	 * Hex strings filled by Get_SM2_PubKey on success: public X and Y at 64 hex characters each,
	 * and the 80-byte user-name field as 160 hex characters.
	 */
	public String gPublicX;
	public String gPublicY;
	public String gsm2_UerName;
	
	/**
	 * Hex strings filled by YT_GenKeyPair on success. Each holds 64 hex characters and keeps its
	 * previous value when generation fails.
	 */
	public String gGenPriKey;
	public String gGenPubKeyX;
	public String gGenPubKeyY;
	
	private Semaphore hsignal;//二进制信号量，同一时刻只允许一个设备操作
	
	/**
	 * One field per instance, shared by every thread and call. A helper clears it before
	 * OpenMyDevice because OpenMyDevice only sets it on failure. Read get_LastError right after
	 * the call you care about.
	 */
	int lasterror;
	/**
	 * Keeps the manager for device lookup and opening. The semaphore has one permit and is fair,
	 * so waiting threads get the device in arrival order.
	 */
	public D8(UsbManager usbManager)
	{
		mUsbManager = usbManager;
		hsignal = new Semaphore(1,true);
	}
	
	
	/**
	 * Turns pairs of hex characters into bytes, e.g. "0AFF" gives {0x0A, (byte)0xFF}. The length
	 * must be even, since an odd length makes the last substring run past the end and throw.
	 */
	private byte[] HexStringTobyteArray(String sourStr)
	{
		
		int j=0;
		int hstrlen = sourStr.length();
		byte[] temp = new byte[hstrlen / 2];
		int i = 0;
		for (i = 0; i < hstrlen; j++) {
			String tempstr = sourStr.substring(i, i + 2);
			int k = HexToInt(tempstr);
			temp[j] = (byte) k;
			i += 2;
		}
		return temp;
	}
	
	/**
	 * Formats one byte as two uppercase hex digits. Formatter prints a negative byte unsigned, so
	 * (byte)-1 gives "FF", and a single digit such as "A" is padded to "0A".
	 */
	private String myhex(byte data)
	{
		String m = String.format("%X", data);
		
		if (m.length()<2)
		{
			m="0"+m;
		}
		return m;
	}
	
	/**
	 * Left-pads to eight characters, e.g. "1234" becomes "00001234"; a string of eight or more
	 * characters is returned unchanged.
	 */
	private String AddZero(String v_PWD)
	{
		for (int i=v_PWD.length(); i <= 7; i++) {
			v_PWD = "0" + v_PWD;
		}
		return v_PWD;
		
	}
	
	/**
	 * Builds an 8-byte password from two hex halves. Each half is padded to eight characters and
	 * its first four digit pairs become four bytes, so ("1","2") gives 00 00 00 01 00 00 00 02.
	 * Characters past the eighth are dropped.
	 */
	private void myconvert(String v_PWDH, String v_PWDL, byte[] ArrPWD)
	{
		int i=0;

		String MY_PWDH = AddZero(v_PWDH);
		String MY_PWDL = AddZero(v_PWDL);
		for (i =0;i<=3;i++)
		{
			ArrPWD[i] = (byte) HexToInt(MY_PWDH.substring(i*2,i*2+2));
		}
		for (i =0;i<=3;i++)
		{
			ArrPWD[i+4] = (byte) HexToInt(MY_PWDL.substring(i*2,i*2+2));
		}
	}
	
	/**
	 * Parses hex from the rightmost character leftward, multiplying the weight by 16 per step, so
	 * "1F" gives 15 + 1*16 = 31. Case is ignored, any character outside 0-9/A-F counts as 0, and
	 * an empty string gives 0.
	 */
	private int HexToInt(String high)
	{
		int value = 0;
		int i = 0;// 十六进制字符串长度
		String[] charStr = new String[16];// 十六个有效字符
		charStr[0] = "0";
		charStr[1] = "1";
		charStr[2] = "2";
		charStr[3] = "3";
		charStr[4] = "4";
		charStr[5] = "5";
		charStr[6] = "6";
		charStr[7] = "7";
		charStr[8] = "8";
		charStr[9] = "9";
		charStr[10] = "A";
		charStr[11] = "B";
		charStr[12] = "C";
		charStr[13] = "D";
		charStr[14] = "E";
		charStr[15] = "F";
		i = high.length();
		int j = 1;

		while (i > 0) {
			String m = high.substring(i - 1, i);
			int t = 0;
			for (int h = 0; h < 16; h++) {
				if (m.compareToIgnoreCase(charStr[h]) == 0) {
					t = h;
				}
			}
			value += t * j;
			j *= 16;
			i -= 1;
		}

		return value;

	}
	
	/**
	 * Opens the device and claims interface 0. Callers must zero lasterror first and test it
	 * afterwards rather than the return value: a failed claim still returns a non-null, already
	 * closed connection with lasterror -0x5a.
	 */
	private UsbDeviceConnection OpenMyDevice(UsbDevice mUsbDevice)
	{
		UsbInterface intf = null;
		  
        // A device without interfaces yields null with -0x48; a failed openDevice also yields
        // null, with -0x59.
        if (mUsbDevice.getInterfaceCount() < 1){
        	lasterror = -0x48;
        	return null;
        }
        
        intf = mUsbDevice.getInterface(0);
        UsbDeviceConnection Connect = mUsbManager.openDevice(mUsbDevice);
        if (Connect == null  ) {
        	lasterror = -0x59;
        	return Connect;
        }
        
        // Passing true asks Android to detach any kernel driver holding interface 0 before
        // claiming it.
        if (!Connect.claimInterface(intf, true))
        {
        	lasterror = -0x5a;
        	Connect.close();
        	return Connect;
        }
        return Connect;
	}

	/**
	 * Sends command 0x05 and copies the first answer byte into P_Result[0]. On failure it returns
	 * the error code and leaves P_Result untouched.
	 */
	private int F_GetVersionEx(byte[] P_Result, UsbDevice mUsbDevice)
	{
		int Result = -1;
		byte[] SendBuf = new byte[25];
		byte[] RecBuf = new byte[25];
		UsbDeviceConnection mConnection = null;
		
		
		lasterror = 0;
		
		mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror !=0 ) {
			return lasterror;
		}
		
		SendBuf[1] = 0x05;
		// 0x21/0x09 is a class SET_REPORT to the interface with wValue 0x0302 (feature report, id
		// 2), and 0xA1/0x01 below is the GET_REPORT for feature report id 1. 21 bytes move each
		// way, and timeout 0 waits without limit. Byte 0 of the send buffers is never set and
		// stays 0.
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, SendBuf, MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				RecBuf, MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		P_Result[0] = RecBuf[0];
		
		
		return YTSUCCESS;
	}
	
	/**
	 * Reads one byte of user memory with command 0x10. Addresses 256-495 are sent as 0xA0 plus
	 * address-256, and lower ones as 0x80 plus the address, e.g. 300 becomes 0xA0, 44.
	 */
	private int sub_YRead(int P_ADDR,byte[] P_PWD,UsbDevice mUsbDevice)
	{
		byte[] TempSendBuffer = new byte[25];
		byte[] TempRecBuffer = new byte[25];
		int Result = 0;
		
		if (P_ADDR>495 || P_ADDR<0)
		{
			lasterror = -0x51;
			return lasterror;
		}
		
		int addr0 = 0xFF;
		if (P_ADDR > 255)
		{
			addr0 = 0xA0;
			P_ADDR = P_ADDR - 256;
		}
		else
		{
			addr0 = 0x80;
		}
		
		lasterror = 0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0)
		{
			return lasterror;
		}
		
		
		
		
		TempSendBuffer[1] = 0x10;
		TempSendBuffer[2] = (byte) addr0;
		TempSendBuffer[3] = (byte) P_ADDR;
		// The low address byte is sent twice, at bytes 3 and 4, followed by the 8-byte password at
		// bytes 5-12.
		TempSendBuffer[4] = (byte) P_ADDR;
		for (int i=0;i<8;i++)
		{
			TempSendBuffer[i+5] = P_PWD[i];
		}
		
		
		
		Result = mConnection.controlTransfer(0x21, 0x09,  0x0302, 0, TempSendBuffer, MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}

		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		// An answer whose byte 0 is not 0x53 sets lasterror to -83 but still returns 0, so only
		// get_LastError tells a failed read from a stored zero.
		if (TempRecBuffer[0] != 0x53 )
		{
		
			lasterror = -83;
			return YTSUCCESS;
		
		}
		// The data byte comes back sign-extended, so a stored 0xFF returns as -1.
		return TempRecBuffer[1];
		


	}
	
	/**
	 * Writes one byte with command 0x11. Addresses 256-511 are sent as 0x60 with address-256 and
	 * lower ones as 0x40 with the address, followed by the data byte and the 8-byte password at
	 * bytes 5-12.
	 */
	private int sub_YWrite(byte P_DATA,int P_ADDR,byte[] P_PWD,UsbDevice mUsbDevice)
	{
	 byte[] TempSendBuffer = new byte[25];
	 byte[] TempRecBuffer = new byte[25];
	 int Result = 0;
	
	 // The range error is returned without touching lasterror.
	 if (P_ADDR>511 || P_ADDR<0)
	 {
		
		Result = -81;
		return Result;
	 }
	
	
	 int addr0 = 0x40;
	
	 if (P_ADDR > 255 )
	 {
		 addr0 = 0x60;
		 P_ADDR = P_ADDR - 256;
	 }
	 else
	 {
		 addr0 = 0x40;
	 }
	 
	 lasterror = 0;
	 UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
	 if (lasterror != 0) {
		 return lasterror;
	 } 
	 
	 TempSendBuffer[1] = 0x11;
	 TempSendBuffer[2] = (byte) addr0;
	 TempSendBuffer[3] = (byte) P_ADDR;
	 TempSendBuffer[4] = P_DATA;
	 
	 for (int i =0;i<8;i++)
	 {
		 TempSendBuffer[i+5] = P_PWD[i];
	 }
	 
	 Result = mConnection.controlTransfer(0x21, 0x09,  0x0302, 0, TempSendBuffer, MAX_TRANSE_LEN,0);
	 
	 if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
	 }

	  Result = mConnection.controlTransfer(0xA1, 0x01,   0x0301, 0, TempRecBuffer, MAX_TRANSE_LEN,0);

	 if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
	 
	 mConnection.close();
	 // Success requires answer byte 1 to equal 1; otherwise the result is 0xAE-256 = -82.
	 if (TempRecBuffer[1] != 1)
	 {
		Result = 0xAE - 256;
		lasterror = Result;
		return Result;
	 }
	 return 0; 
	}
	
	/**
	 * Sends command 0x20 and expects 0 in answer byte 0. A non-zero answer stores -0x52 in
	 * lasterror but returns +82, which ReSet then copies back into lasterror.
	 */
	private int NT_ReSet(UsbDevice mUsbDevice)
	{
         byte[] TempSendBuffer = new byte[25];
		 byte[] TempRecBuffer = new byte[25];
		 int Result = 0;
		
         lasterror = 0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0) {
			return lasterror;
		}
		
		TempSendBuffer[1] = 0x20;
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}

		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);
		
	
		
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		if (TempRecBuffer[0] != 0x00 ) {
			lasterror = -0x52;
			return -lasterror;
		}
		return YTSUCCESS;
	}
	
	/**
	 * Sends command 0x07 with the first eight bytes of P_ID at bytes 2-9. A non-zero status
	 * returns -0x52 without setting lasterror here.
	 */
	private int NT_SetID(byte[] P_ID, UsbDevice mUsbDevice)
	{
		byte[] TempSendBuffer = new byte[25];
		byte[] TempRecBuffer = new byte[25];
		int Result;
		
		lasterror = 0;

		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror !=0) {
			return lasterror;
		}
		TempSendBuffer[1] = 0x07;
		for(int i=2;i<=9;i++)
		{
			TempSendBuffer[i] = P_ID[i-2];
			
		}
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);
	
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		if (TempRecBuffer[0] != 0x00) {
			
			return -0x52;
		}
		
		return YTSUCCESS;
	}
	
	/**
	 * Reads up to 16 bytes with command 0x12 into Buffer, starting at index P_addrbase. The Buffer
	 * parameter hides the field of the same name, so the caller chooses the destination array.
	 */
	private int Y_Read(byte[] Buffer, int P_ADDR, int P_COUNT,byte[] P_PWD,
					   UsbDevice mUsbDevice, int P_addrbase)
	{
		
		 byte[] TempSendBuffer = new byte[25];
		 byte[] TempRecBuffer = new byte[25];
		 int Result = 0;
		 
		 lasterror = 0;
		 
		 // Checks start, count and end separately. 495 gives -81, a count of 17 gives -87, and 490
		 // with 10 bytes ends at 499 > 494 and gives -88.
		 if (P_ADDR>MAX_LEN  || P_ADDR<0)
		 {
			 return -81;
		 }
		 
		 if (P_COUNT>16)
		 {
			 return -87;
		 }
		 
		 if (P_ADDR + P_COUNT - 1 > MAX_LEN)
		 {
			 return -88;
		 }
		 
		 // The address is split into a low byte and the high part doubled, e.g. 300 (0x12C) is
		 // sent as high byte 2 and low byte 0x2C.
		 int nLowAddr = P_ADDR & 0x00FF;
		 P_ADDR = P_ADDR & 0xFFFF;
		 P_ADDR = P_ADDR >>> 8;
		 P_ADDR = P_ADDR*2;
		 
		 
		 UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		 if (lasterror!=0)
		 {
			 return lasterror;
		 }
		  
		 
		 TempSendBuffer[1] = 0x12;
		 TempSendBuffer[2] = (byte) P_ADDR;
		 TempSendBuffer[3] = (byte) nLowAddr;
		 TempSendBuffer[4] = (byte) P_COUNT;
		 
		 for(int i =0;i<=7;i++)
		 {
			  TempSendBuffer[i+5] = P_PWD[i];
		 }
		 
		 Result = mConnection.controlTransfer(0x21, 0x09,  0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		
		 
		 if (Result < 0)
		 {
			 mConnection.close();
			 lasterror = ERR_SET_REPORT;
			 return lasterror;
		 }
		 Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,TempRecBuffer, MAX_TRANSE_LEN, 0);
		
		 if (Result < 0) {
				mConnection.close();
				lasterror = ERR_GET_REPORT;
				return lasterror;
			}
		 
		 mConnection.close();
		 
		 // Status 0 in answer byte 0 means success, and the data follows from byte 1.
		 if (TempRecBuffer[0] != YTSUCCESS)
		 {
			 return -83;
		 }
		 
		 
		 for (int i = 0; i<P_COUNT;i++)
		 {
               Buffer[i + P_addrbase] = TempRecBuffer[i+1];
               //将读到的数据放到Buffer里面去
		 }
		 
		 return YTSUCCESS;
		
	}
	
	/**
	 * Writes up to 8 bytes with command 0x13, using the same address encoding as Y_Read. The
	 * password fills bytes 5-12 and the data bytes 13-20, which ends exactly at the 21-byte frame.
	 */
	private int Y_Write(byte[] Buffer, int P_ADDR,int P_COUNT, byte[] P_PWD,
			UsbDevice mUsbDevice, int P_addrbase) {
		
		byte[] TempSendBuffer = new byte[25];
		byte[] TempRecBuffer = new byte[25];
		int Result = 0;

		lasterror = 0;
		
		if (P_COUNT>8)
		{
			return -87;
		}
		
		// The end may reach MAX_LEN+17 = 511. This lets SetReadPassword and SetWritePassword write
		// the 8-byte areas at 0x1F0 (496-503) and 0x1F8 (504-511).
		if (P_ADDR + P_COUNT -1 > MAX_LEN+17 || P_ADDR< 0) {
			return -81;
		}

		int nLowAddr = P_ADDR & 0x00FF;
		P_ADDR = P_ADDR & 0xFFFF;
		P_ADDR = P_ADDR >>> 8;
		P_ADDR = P_ADDR*2;

		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != 0) {
			return lasterror;
		}

		TempSendBuffer[1] = 0x13;
		TempSendBuffer[2] = (byte) P_ADDR;
		TempSendBuffer[3] = (byte) nLowAddr;
		TempSendBuffer[4] = (byte) P_COUNT;
        
		for ( int i=0;i<=7;i++)
		{
			TempSendBuffer[i+5] = P_PWD[i];
		}
		
		for(int i =0;i<P_COUNT;i++)
		{
			TempSendBuffer[i+13] = Buffer[i+P_addrbase];
		}
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		
	
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}

		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);
		
	
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}

		mConnection.close();
		
		if (TempRecBuffer[0] != YTSUCCESS) {
			
			return -0x52;
		}
		
		return YTSUCCESS;
	}
	
	/**
	 * Sends the 8 bytes at Data[P_addrbase] with command 0x08 and stores the 8 answer bytes at
	 * Data_Result[P_addrbase]. Data and Data_Result may be the same array, because the input is
	 * copied into the frame first.
	 */
	private int NT_Cal(byte[] Data,byte[] Data_Result,UsbDevice mUsbDevice,int P_addrbase)
	{

		byte[] TempSendBuffer = new byte[25];
		byte[] TempRecBuffer = new byte[25];
		int Result ;
		Result=0;
	
		lasterror = 0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != 0) {
			return lasterror;
		}
		
		
	
		
		TempSendBuffer[1] = 0x08;
		
        
		for(int i=2;i<=9;i++)
		{
			TempSendBuffer[i] = Data[i-2+P_addrbase];
		}
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);

		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		
		mConnection.close();
		
		// The result is copied before the check, so Data_Result is overwritten even when answer
		// byte 8 is not 0x55 and -20 is returned.
		for(int i=0;i<8;i++)
		{
			Data_Result[i+P_addrbase] = TempRecBuffer[i];
		}
		
		if (TempRecBuffer[8] != 0x55)
		{
			return -20;
		}
		return YTSUCCESS;
	}
	
	/**
	 * Sends command 0x09 with P_SET_TYPE in byte 2 and eight data bytes at 3-10. Status 0 in
	 * answer byte 0 means success; anything else returns -0x52.
	 */
	private int NT_SetCal_2(byte[] P_DATA,byte P_SET_TYPE,UsbDevice mUsbDevice,int P_addrbase)
	{
		//从P_DATA的P_addrbase处取8个字节，按P_SET_TYPE写入
		byte[] TempSendBuffer = new byte[25];
		byte[] TempRecBuffer = new byte[25];
		int Result = 0;
		
		lasterror =0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0)
		{
			return lasterror;
		}
	
		
		TempSendBuffer[1] = 0x09;
		TempSendBuffer[2] = P_SET_TYPE;
		
		
		for(int i=0;i<8;i++)
		{
			TempSendBuffer[i+3] = P_DATA[i+P_addrbase];
		}
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		
		
		
		if (Result<0)
		{
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		
		if (TempRecBuffer[0] != 0x00)
		{
			return -0x52;
		}
		
		return YTSUCCESS;
	}
	
	/**
	 * Same exchange as NT_Cal but with command 0x0c; EncString_New and Cal_New use it.
	 */
	private int NT_Cal_New(byte[] Data,byte[] Data_Result,UsbDevice mUsbDevice,int P_addrbase)
	{

		byte[] TempSendBuffer = new byte[25];
		byte[] TempRecBuffer = new byte[25];
		int Result ;
		Result=0;
	
        lasterror = 0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0) {
			return lasterror;
		}

		TempSendBuffer[1] = 0x0c;
		
        
		for(int i=2;i<=9;i++)
		{
			TempSendBuffer[i] = Data[i-2+P_addrbase];
		}
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);

		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		
		mConnection.close();
		
		for(int i=0;i<8;i++)
		{
			Data_Result[i+P_addrbase] = TempRecBuffer[i];
		}
		
		if (TempRecBuffer[8] != 0x55)
		{
			return -20;
		}
		return YTSUCCESS;
	}
	
	/**
	 * Same exchange as NT_SetCal_2 but with command 0x0d. SetCal_New sends the second 8 bytes as
	 * type 0, then the first 8 as type 1.
	 */
	private int NT_SetCal_New(byte[] P_DATA,byte P_SET_TYPE,UsbDevice mUsbDevice,int P_addrbase)
	{
		//从P_DATA的P_addrbase处取8个字节，按P_SET_TYPE写入
		byte[] TempSendBuffer = new byte[25];
		byte[] TempRecBuffer = new byte[25];
		int Result = 0;
		
		lasterror =0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0)
		{
			return lasterror;
		}
		
		TempSendBuffer[1] = 0x0d;
		TempSendBuffer[2] = P_SET_TYPE;
		
		
		for(int i=0;i<8;i++)
		{
			TempSendBuffer[i+3] = P_DATA[i+P_addrbase];
		}
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		
		
		
		if (Result<0)
		{
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		
		if (TempRecBuffer[0] != 0x00)
		{
			return -0x52;
		}
		
		return YTSUCCESS;
	}
	
	/**
	 * Sends command 0x02 and packs answer bytes 0-3 big-endian, e.g. 12 34 56 78 gives 0x12345678;
	 * a first byte of 0x80 or more makes the int negative. On failure the negative error code is
	 * returned instead, so get_LastError decides which it is.
	 */
	private int NT_GetID_1(UsbDevice mUsbDevice)
	{
		int myid_48;
		int[] id = new int[8];
		byte[] TempSendBuffer = new byte[25];
		byte[] TempRecBuffer = new byte[25];
		int Result = 0;
		
		lasterror = 0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != 0) {
			return lasterror;
		}
		
		TempSendBuffer[1] = 0x02;
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}

		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);

		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		
		id[0] = (int) conver(TempRecBuffer[0]);
		id[1] = (int) conver(TempRecBuffer[1]);
		id[2] = (int) conver(TempRecBuffer[2]);
		id[3] = (int) conver(TempRecBuffer[3]);
		id[4] = (int) conver(TempRecBuffer[4]);
		id[5] = (int) conver(TempRecBuffer[5]);
		id[6] = (int) conver(TempRecBuffer[6]);
		id[7] = (int) conver(TempRecBuffer[7]);

		myid_48 = id[3] | (id[2] << 8) | (id[1] << 16) | (id[0] << 24);
		
		return myid_48;	
	}
	
	/**
	 * Same query as NT_GetID_1, but packs answer bytes 4-7, with byte 4 as the most significant.
	 */
	private int NT_GetID_2(UsbDevice mUsbDevice)
	{
		int myid_48;
		int[] id = new int[8];
		byte[] TempSendBuffer = new byte[25];
		byte[] TempRecBuffer = new byte[25];
		int Result = 0;
		
		lasterror = 0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != 0) {
			return lasterror;
		}
		
		TempSendBuffer[1] = 0x02;
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}

		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);

		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		
		id[0] = (int) conver(TempRecBuffer[0]);
		id[1] = (int) conver(TempRecBuffer[1]);
		id[2] = (int) conver(TempRecBuffer[2]);
		id[3] = (int) conver(TempRecBuffer[3]);
		id[4] = (int) conver(TempRecBuffer[4]);
		id[5] = (int) conver(TempRecBuffer[5]);
		id[6] = (int) conver(TempRecBuffer[6]);
		id[7] = (int) conver(TempRecBuffer[7]);

		myid_48 = id[7] | (id[6] << 8) | (id[5] << 16) | (id[4] << 24);
		
		return myid_48;	
	}
	
	/**
	 * Sends command 0x01 and copies answer byte 0 into P_Result[0].
	 */
	private int NT_GetVersion(byte[] P_Result, UsbDevice mUsbDevice)
	{
		int Result = -1;
		byte[] SendBuf = new byte[25];
		byte[] RecBuf = new byte[25];
		UsbDeviceConnection mConnection = null;

		lasterror = 0;
		
		mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror !=0 ) {
			return lasterror;
		}

		SendBuf[1] = 0x01;
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, SendBuf,
				MAX_TRANSE_LEN, 0);
		
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}

		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				RecBuf, MAX_TRANSE_LEN, 0);

		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}

		mConnection.close();
		//得到版本号
		P_Result[0] = RecBuf[0];
		

		return YTSUCCESS;
	}
	
	/**
	 * Issues only a GET_REPORT, with no request sent first. ReadDword calls it right after a write
	 * command in the sWrite*Ex methods and FindPort_2/FindPort_3, or on its own in sRead.
	 */
	private int NT_Read(UsbDevice mUsbDevice)
	{
		int Result = 0;
		byte[] RecBuf = new byte[25];
		UsbDeviceConnection mConnection = null;
		lasterror = 0;
		
		mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror !=0) {
			return lasterror;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				RecBuf, MAX_TRANSE_LEN, 0);

		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		
		g_ele1 = RecBuf[0];
		g_ele2 = RecBuf[1];
		g_ele3 = RecBuf[2];
		g_ele4 = RecBuf[3];
		
		return YTSUCCESS;
		
	}
	
	/**
	 * Sends command 0x03 with four bytes at 2-5 and reads no answer, so success only means the
	 * SET_REPORT transfer went through.
	 */
	private int NT_Write(byte p_data1, byte p_data2, byte p_data3,
			byte p_data4, UsbDevice mUsbDevice) {
		byte[] Buffer = new byte[25];
		int Result = 0;
		UsbDeviceConnection mConnection = null;
		
		lasterror = 0;

		mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != 0) {
			return lasterror;
		}

		Buffer[1] = 0x03;

		Buffer[2] = p_data1;
		Buffer[3] = p_data2;
		Buffer[4] = p_data3;
		Buffer[5] = p_data4;

		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, Buffer,
				MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		mConnection.close();
		
		return YTSUCCESS;
	}
	
	/**
	 * Same as NT_Write but with command 0x04.
	 */
	private int NT_Write_2(byte p_data1, byte p_data2, byte p_data3,
			byte p_data4, UsbDevice mUsbDevice) {
		byte[] Buffer = new byte[25];
		int Result = 0;
		UsbDeviceConnection mConnection = null;
		
		lasterror = 0;

		mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != YTSUCCESS) {
			return lasterror;
		}

		Buffer[1] = 0x04;

		Buffer[2] = p_data1;
		Buffer[3] = p_data2;
		Buffer[4] = p_data3;
		Buffer[5] = p_data4;

		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, Buffer,
				MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		mConnection.close();
		
		return YTSUCCESS;
	}
	
	/**
	 * Same as NT_Write but with command 0x0a.
	 */
	private int NT_Write_New(byte p_data1, byte p_data2, byte p_data3,
			byte p_data4, UsbDevice mUsbDevice) {
		byte[] Buffer = new byte[25];
		int Result = 0;
		UsbDeviceConnection mConnection = null;
		
		lasterror = 0;

        mConnection = OpenMyDevice(mUsbDevice);
        
		if (lasterror != 0)
		{
			return lasterror;
		}
		
		Buffer[1] = 0x0a;
		
		Buffer[2] = p_data1;
		Buffer[3] = p_data2;
		Buffer[4] = p_data3;
		Buffer[5] = p_data4;
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, Buffer,
				MAX_TRANSE_LEN, 0);
		
		
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		mConnection.close();

		return YTSUCCESS;
		
	}
	
	/**
	 * Same as NT_Write but with command 0x0b.
	 */
	private int NT_Write_2_New(byte p_data1, byte p_data2, byte p_data3,
			byte p_data4, UsbDevice mUsbDevice) {
		byte[] Buffer = new byte[25];
		int Result = 0;
		UsbDeviceConnection mConnection = null;
		
		lasterror = 0;
		
        mConnection = OpenMyDevice(mUsbDevice);
        
		if (lasterror != 0)
		{
			return lasterror;
		}
		
		Buffer[1] = 0x0b;
		
		Buffer[2] = p_data1;
		Buffer[3] = p_data2;
		Buffer[4] = p_data3;
		Buffer[5] = p_data4;
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, Buffer,
				MAX_TRANSE_LEN, 0);
		
		
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		mConnection.close();

		return YTSUCCESS;
		
	}
	
	/**
	 * Assembles g_ele1..g_ele4 little-endian after NT_Read, e.g. 78 56 34 12 gives 0x12345678. If
	 * NT_Read fails the fields keep their earlier bytes, so the value only counts when lasterror
	 * is 0.
	 */
	private int ReadDword(UsbDevice mUsbDevice)
	{
		lasterror = NT_Read(mUsbDevice);
		int j;
		// conver keeps each byte in 0-255, so sign extension cannot spill into the higher bytes.
		j = (int) conver(g_ele1) | (int) conver(g_ele2)<<8 | (int) conver(g_ele3)<<16 | (int) conver(g_ele4)<<24;
		
	    return j;
	}
	
    /**
     * Splits p_w into four bytes, least significant first, e.g. 0x12345678 is sent as 78 56 34 12,
     * and sends them with command 0x0a.
     */
    private int WriteDword_New(int p_w, UsbDevice mUsbDevice)
    {
		byte mdata1 ,mdata2, mdata3,mdata4;
		
		mdata1 = (byte) (p_w & 0xFF);
		mdata2 = (byte) ((p_w >>> 8) & 0xFF);
		mdata3 = (byte) ((p_w >>> 16) & 0xFF);
		mdata4 = (byte) ((p_w >>> 24) & 0xFF);
		
		return NT_Write_New(mdata1, mdata2, mdata3, mdata4,mUsbDevice);
	}
    
    private int WriteDword_2_New(int p_w, UsbDevice mUsbDevice)
    {
		byte mdata1 ,mdata2, mdata3,mdata4;
		
		mdata1 = (byte) (p_w & 0xFF);
		mdata2 = (byte) ((p_w >>> 8) & 0xFF);
		mdata3 = (byte) ((p_w >>> 16) & 0xFF);
		mdata4 = (byte) ((p_w >>> 24) & 0xFF);
		
		return NT_Write_2_New(mdata1, mdata2, mdata3, mdata4,mUsbDevice);
	}
	
	/**
	 * Same little-endian split as WriteDword_New, sent with command 0x03. WriteDword_2 uses 0x04
	 * and WriteDword_2_New uses 0x0b.
	 */
	private int WriteDword(int p_w, UsbDevice mUsbDevice)
	{
		byte mdata1 ,mdata2, mdata3,mdata4;
		
		mdata1 = (byte) (p_w & 0xFF);
		mdata2 = (byte) ((p_w >>> 8) & 0xFF);
		mdata3 = (byte) ((p_w >>> 16) & 0xFF);
		mdata4 = (byte) ((p_w >>> 24) & 0xFF);
		
		return NT_Write(mdata1, mdata2, mdata3, mdata4,mUsbDevice);
	}
	
	private int WriteDword_2(int p_w, UsbDevice mUsbDevice)
	{
		byte mdata1 ,mdata2, mdata3,mdata4;
		
		mdata1 = (byte) (p_w & 0xFF);
		mdata2 = (byte) ((p_w >>> 8) & 0xFF);
		mdata3 = (byte) ((p_w >>> 16) & 0xFF);
		mdata4 = (byte) ((p_w >>> 24) & 0xFF);
		
		return NT_Write_2(mdata1, mdata2, mdata3, mdata4,mUsbDevice);
	}
	
	/**
	 * Returns the version byte as a signed int, while the status goes to lasterror. An interrupted
	 * wait returns 0 without touching the device.
	 */
	public int GetVersion(UsbDevice mUsbDevice)
	{
		byte[] P_Result = new byte[1];
		
		try {
			// The permit is released only on the normal path; an interrupted acquire holds
			// nothing, so the catch has nothing to release.
			hsignal.acquire();
		
     	    lasterror = NT_GetVersion(P_Result,mUsbDevice);
			
		    hsignal.release();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return P_Result[0];
	}
	
	/**
	 * Returns the byte from command 0x05, with the same conventions as GetVersion.
	 */
	public int GetVersionEx(UsbDevice mUsbDevice)
	{
		byte[] P_Result = new byte[1];
		
		try {
			hsignal.acquire();
		
     	    lasterror = F_GetVersionEx(P_Result,mUsbDevice);
			
		    hsignal.release();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return P_Result[0];
	}
	
	
	/**
	 * Returns NT_GetID_1's value under the semaphore. An error code and an id cannot be told apart
	 * from the value alone.
	 */
	public int GetID_1(UsbDevice mUsbDevice)
	{
		int myid_48 = 0;
		
		try {
			hsignal.acquire();
		
     	    myid_48 = NT_GetID_1(mUsbDevice);
			
		    hsignal.release();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		return myid_48;
	}
	
	public int GetID_2(UsbDevice mUsbDevice)
	{
		int myid_48 = 0;
		
		try {
			hsignal.acquire();
		
     	    myid_48 = NT_GetID_2(mUsbDevice);
			
		    hsignal.release();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		return myid_48;
	}
	
	
	/**
	 * Same call as GetVersionEx under another name.
	 */
	public int NT_GetVersionEx(UsbDevice mUsbDevice)
	{
		byte[] P_Result = new byte[1];
		
		try {
			hsignal.acquire();
		
     	    lasterror = F_GetVersionEx(P_Result,mUsbDevice);
			
		    hsignal.release();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return P_Result[0];
	}
	
	public int get_LastError()
	{
		return lasterror;
	}
	
	/**
	 * Returns the id-th device, counting from 0, among attached devices whose vendor and product
	 * ids match one of the three pairs. The count follows the iteration order of the map
	 * getDeviceList returns.
	 */
	public UsbDevice FindPort(int id)
	{
		lasterror = 0;
		
		
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        int devicenum = 0;

        while (deviceIterator.hasNext())
        {
        	UsbDevice device = deviceIterator.next();
        	if (device != null)
        	{
        		if ( (device.getVendorId() == VID && device.getProductId() == PID) 
        			 || (device.getVendorId() == VID_NEW && device.getProductId() == PID_NEW)
        			 || (device.getVendorId() == VID_NEW_2 && device.getProductId() == PID_NEW_2)
        			)
        		{
        			if (devicenum==id)
        			{
        				return device;
        			}
        			
        			devicenum++;
        		}
        	}	
        }
        
        // Fewer than id+1 matches leave null and NOUSBKEY (-92).
        lasterror = NOUSBKEY;
		return null;
	}
	
	/**
	 * Walks matching devices by index, writes p_addr with command 0x03, reads a dword back, and
	 * returns the id-th device whose answer equals P_VALUE. It runs without the semaphore.
	 */
	public UsbDevice FindPort_2(int id, int p_addr, int P_VALUE)
	{
		int ItemN = 0;
		UsbDevice device = null;
		
		int myresult;
		
		for(int i=0;i<256;i++)
		{
			device = FindPort(i);
			// Running out of devices ends the search here with null and NOUSBKEY. A write or read
			// failure instead returns that device with lasterror set, so callers must test
			// get_LastError before using the result.
			if (lasterror !=0) {
				return device;
			}

			//写地址
			lasterror = WriteDword(p_addr, device);
			if (lasterror != 0) {
				return device;
			}

			myresult = ReadDword(device);
			if (lasterror != 0) {
				return device;
			}

			if (myresult == P_VALUE)
			{
				if (ItemN==id)
				{
					return device;
				}
				
				ItemN++;
			}
		}
		
		lasterror = NOUSBKEY;
		
		return null;
	}
	
	/**
	 * Same search as FindPort_2, but it writes with command 0x0a. Both longs are cast to int, so
	 * 0xFFFFFFFFL is compared as -1.
	 */
	public UsbDevice FindPort_3(int id, long p_addr, long P_VALUE)
	{
		int ItemN = 0;
		UsbDevice device = null;
		
		int myresult;
		
		for(int i=0;i<256;i++)
		{
			device = FindPort(i);
			if (lasterror !=0) {
				return device;
			}

			//写地址
			lasterror = WriteDword_New((int)p_addr, device);
			if (lasterror != 0) {
				return device;
			}

			myresult = ReadDword(device);
			if (lasterror != 0) {
				return device;
			}

			if (myresult == (int)P_VALUE)
			{
				if (ItemN==id)
				{
					return device;
				}
				
				ItemN++;
			}
		}
		
		lasterror = NOUSBKEY;
		
		return null;
	}
	
	/**
	 * Changes the read password: the old password goes in the frame's password field and the new
	 * one is written as data to the 8 bytes at 0x1F0. Both are built from hex halves by myconvert.
	 */
	public int SetReadPassword(String oh, String ol, String nh, String nl,UsbDevice mUsbDevice)
	{
		
		byte[] ls_mpwd = new byte[8];
		byte[] new_spwd = new byte[8];
		int myresult = YTSUCCESS;
		
		myconvert(oh,ol, ls_mpwd);//mpwd = oldpwd = ls_mpwd 字节数组
		myconvert(nh,nl, new_spwd);//spwd = newpwd = new_spwd字节数组
		
		
		try {
			hsignal.acquire();
			
			myresult = Y_Write(new_spwd, 0x01F0, 8, ls_mpwd, mUsbDevice,0);
			
			hsignal.release();
    	} catch (InterruptedException e) 
    	{
			e.printStackTrace();
		}
		
		return myresult;
	}
	
	/**
	 * Same as SetReadPassword, but writes the new password to the 8 bytes at 0x1F8.
	 */
	public int SetWritePassword(String oh, String ol, String nh, String nl,UsbDevice mUsbDevice)
	{
		
		byte[] ls_mpwd = new byte[8];
		byte[] new_spwd = new byte[8];
		int myresult = YTSUCCESS;
		
		myconvert(oh,ol, ls_mpwd);//mpwd = oldpwd = ls_mpwd 字节数组
		myconvert(nh,nl, new_spwd);//spwd = newpwd = new_spwd字节数组
		
		
		try {
			hsignal.acquire();
			
			myresult = Y_Write(new_spwd, 0x01F8, 8, ls_mpwd, mUsbDevice,0);
			
			hsignal.release();
    	} catch (InterruptedException e) 
    	{
			e.printStackTrace();
		}
		
		return myresult;
	}
	
    /**
     * Writes p_w with command 0x0a and reads the device's dword answer within one semaphore hold,
     * so no other guarded call can take the answer in between.
     */
    public int sWriteEx_New(int p_w, UsbDevice mUsbDevice)
    {
    	int myresult = YTSUCCESS;
    	try {
				hsignal.acquire();
				
				lasterror = WriteDword_New(p_w, mUsbDevice);
				if (lasterror != 0) {
					// The early return releases the permit itself, because the normal release
					// below is skipped.
					hsignal.release();
					
					return lasterror;
				}
				
				myresult = ReadDword(mUsbDevice);
				
				hsignal.release();
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return myresult;
    }
    
    /**
     * Same exchange as sWriteEx_New but with command 0x0b.
     */
    public int sWrite_2Ex_New(int p_w, UsbDevice mUsbDevice)
    {
    	int myresult = YTSUCCESS;
    	try {
				hsignal.acquire();
				
				lasterror = WriteDword_2_New(p_w, mUsbDevice);
				if (lasterror != 0) {
					hsignal.release();
					
					return lasterror;
				}
				
				myresult = ReadDword(mUsbDevice);
				
				hsignal.release();
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return myresult;
    }
	
	/**
	 * Same write-then-read exchange with command 0x03.
	 */
	public int sWriteEx(int p_w, UsbDevice mUsbDevice)
	{
	
		int myresult = YTSUCCESS;
		try {
			hsignal.acquire();
			
			lasterror = WriteDword(p_w, mUsbDevice);
			if (lasterror !=0) {
				hsignal.release();
				
				return lasterror;
			}
			
			myresult = ReadDword(mUsbDevice);
			
			hsignal.release();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return myresult;
		
	}
	
	/**
	 * Same write-then-read exchange with command 0x04.
	 */
	public int sWrite_2Ex(int p_w, UsbDevice mUsbDevice)
	{
	
		int myresult = YTSUCCESS;
		try {
			hsignal.acquire();
			
			lasterror = WriteDword_2(p_w, mUsbDevice);
			if (lasterror !=0) {
				hsignal.release();
				
				return lasterror;
			}
			
			myresult = ReadDword(mUsbDevice);
			
			hsignal.release();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return myresult;
		
	}
	
	/**
	 * Returns ReadDword's value; the status is in lasterror, which ReadDword sets.
	 */
	public int sRead(UsbDevice mUsbDevice)
	{
		int myresult = YTSUCCESS;
		
		try {
			hsignal.acquire();
			
			myresult = ReadDword(mUsbDevice);
			
			hsignal.release();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return myresult;
	}
	
	/**
	 * Writes only, with command 0x03, and returns the status instead of an answer.
	 */
	public int sWrite(int p_w, UsbDevice mUsbDevice)
	{
		int myresult = YTSUCCESS;
		
		try {
			hsignal.acquire();
			
			myresult = WriteDword(p_w, mUsbDevice);
			hsignal.release();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return myresult;
	}
	
	/**
	 * Writes only, with command 0x04, and returns the status.
	 */
	public int sWrite_2(int p_w, UsbDevice mUsbDevice)
	{
		int myresult = YTSUCCESS;
		
		try {
			hsignal.acquire();
			
			myresult = WriteDword_2(p_w, mUsbDevice);
			hsignal.release();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return myresult;
	}
	
	/**
	 * Reads P_COUNT bytes from device address P_ADDR into Buffer[0..P_COUNT-1] in 16-byte frames,
	 * then one shorter frame. For P_ADDR 10 and P_COUNT 40 it reads 10-25 and 26-41 into
	 * Buffer[0..31], then 8 bytes from 42 into Buffer[32..39].
	 */
	public int YReadEx(short P_ADDR, short P_COUNT,String Pwd_H, String Pwd_L, UsbDevice mUsbDevice)
	{   
		byte[] ls_pwd = new byte[8];
		int i,m;
		int myresult = YTSUCCESS;
		
		// The range is checked before any transfer, so the last byte must be at or below 494.
		if (P_ADDR + P_COUNT-1 > MAX_LEN || P_ADDR<0)
		{
			lasterror = -81;
			return lasterror;
		}
		
		myconvert(Pwd_H,Pwd_L, ls_pwd);//专用系统之密码 ＝＝mpwd
		
		
		
		try {
			hsignal.acquire();
			
			

			for (i=0;i<P_COUNT/16;i++)
			{
					myresult = Y_Read(Buffer, P_ADDR + i*16, 16,
							          ls_pwd, mUsbDevice,i*16);
					if (myresult!=0)
					{
							 hsignal.release();
							 return myresult;

					}
			}
			// m is the tail under 16 bytes, read into Buffer right after the full frames.
			m = P_COUNT-i*16;
			if (m >0)
			{
					myresult = Y_Read(Buffer, P_ADDR + i*16, m,
							          ls_pwd, mUsbDevice,i*16);
				    if (myresult!=0)
				    {
						 hsignal.release();
						 return myresult;
				    }
			}
			
			

			hsignal.release();
			return myresult;
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return myresult;
		
	}
	
	/**
	 * Reads one byte through sub_YRead. The byte comes back signed, and a bad answer still returns
	 * 0, so check get_LastError.
	 */
	public int YRead(short P_ADDR, String Pwd_H, String Pwd_L, UsbDevice mUsbDevice)
	{   
		byte[] ls_pwd = new byte[8];
		
		int myresult = YTSUCCESS;
		
		if (P_ADDR >495 || P_ADDR<0)
		{
			lasterror = -81;
			return lasterror;
		}
		
		myconvert(Pwd_H,Pwd_L, ls_pwd);//专用系统之密码 ＝＝mpwd
		
		
		
		try {
			hsignal.acquire();

			myresult = sub_YRead(P_ADDR,ls_pwd,mUsbDevice);

			hsignal.release();
	    } catch (InterruptedException e) 
		{
	    	e.printStackTrace();
	    }
		return myresult;
	}
	
	/**
	 * Returns one staging byte sign-extended, so 0xFF gives -1. An index outside 0-494 returns 0
	 * with lasterror -198.
	 */
	public short GetBuf(int P_ADDR)
	{
		
		if (P_ADDR > MAX_LEN || P_ADDR<0)
		{
			
			lasterror = -198;
			return 0;
		}
		return Buffer[P_ADDR];
	}
	
	/**
	 * Writes P_COUNT bytes from Buffer[0..] to device address P_ADDR in frames of up to 8 bytes,
	 * first up to the next 16-byte boundary, then the rest. For P_ADDR 10 and P_COUNT 30 it writes
	 * 6 bytes at 10, then 8 each at 16, 24 and 32 from Buffer[6], Buffer[14] and Buffer[22].
	 */
	public int YWriteEx(short P_ADDR, short P_COUNT, String spwd1, String spwd2, UsbDevice mUsbDevice)
	{   
		byte[] ls_pwd = new byte[8];
		int myresult = YTSUCCESS;
		int i,j,k,m,h;
		
		if (P_ADDR + P_COUNT-1 > MAX_LEN || P_ADDR<0)
		{
			lasterror = -81;
			return lasterror;
		}
		
		myconvert(spwd1,spwd2, ls_pwd);
		
		
		try {
			hsignal.acquire();
			
			//先写到16字节边界
			i = 16-P_ADDR%16;
			// An address already on a boundary gives 16 here, so the first phase writes a full 16
			// bytes as two frames.
			if (i>P_COUNT)
			{
				i= P_COUNT;
			}
			if (i>0)
			{
				for (j=0;j<i/8;j++)
				{
					myresult = Y_Write(Buffer, P_ADDR + j*8, 8,ls_pwd, mUsbDevice,j*8);
					
					if (myresult!=0)
					{
							hsignal.release();
							return myresult;
						
					}
					
				}
				k = j;
				j = i-k*8;
				if (j>0)
				{
					myresult = Y_Write(Buffer, P_ADDR + k*8, j,ls_pwd, mUsbDevice,k*8);
					
					if (myresult!=0)
					{
						hsignal.release();
						return myresult;
					
					}
				
				}
			}
			// m bytes remain, starting at device address h and at Buffer index i.
			m = P_COUNT-i;
			h = P_ADDR + i;
			//再写剩余部分
			if (m>0)
			{
				for (j=0;j<m/8;j++)
				{
					myresult = Y_Write(Buffer, h + j*8, 8,ls_pwd, mUsbDevice,i+j*8);
					
					if (myresult!=0)
					{
							hsignal.release();
							return myresult;
						
					}
					
				}
				k = j;
				j = m-k*8;
				if (j>0)
				{
					myresult = Y_Write(Buffer, h + k*8, j,ls_pwd, mUsbDevice,i+k*8);
					
					if (myresult!=0)
					{
						hsignal.release();
						return myresult;
					
					}
				}
			}
			
			hsignal.release();
        } catch (InterruptedException e) 
        {
    	e.printStackTrace();
    	}
		// Success always returns 0, while errors return Y_Write's code.
		return 0;
	}
	
	/**
	 * Writes the low byte of P_DATA to one address through sub_YWrite. Addresses above 495 are
	 * rejected here, while sub_YWrite itself accepts up to 511.
	 */
	public int YWrite(short P_DATA, short P_ADDR, String spwd1, String spwd2,UsbDevice mUsbDevice)
	{   
		byte[] ls_pwd =  new byte[8];
		byte p_data = (byte) P_DATA;
		
		if (P_ADDR >495 || P_ADDR<0)
		{
			lasterror = -81;
			return lasterror;
		}
		
		myconvert(spwd1,spwd2, ls_pwd);
		
			try {
				hsignal.acquire();
				
				lasterror = sub_YWrite(p_data,P_ADDR,ls_pwd, mUsbDevice);
				hsignal.release();
	        } catch (InterruptedException e) 
	        {
	        	e.printStackTrace();
	        }
	    return lasterror;
	}
	
	/**
	 * Stores the low byte of P_DATA in the staging buffer for a later YWriteEx. Indexes outside
	 * 0-494 return -199.
	 */
	public int SetBuf(int P_ADDR, short P_DATA)
	{
		
		if (P_ADDR > MAX_LEN || P_ADDR<0)
		{
			
			lasterror = -199;
			return  -199;
		}
		
		Buffer[P_ADDR] = (byte) P_DATA;

		return 0;
    }
	
	/**
	 * Casts to short, so an address above 32767 wraps negative and YReadString rejects it with
	 * -81.
	 */
	public String NewReadString(int P_ADDR, int P_COUNT,String Pwd_H, String Pwd_L, UsbDevice mUsbDevice)
	{
		return YReadString((short)P_ADDR, (short)P_COUNT, Pwd_H, Pwd_L, mUsbDevice);
	}
	
	public int NewWriteString(String P_Data, int ADDR,String Pwd_H, String Pwd_L, UsbDevice mUsbDevice)
	{
		return YWriteString(P_Data,  (short)ADDR, Pwd_H, Pwd_L, mUsbDevice);
	}
	
	/**
	 * Reads P_COUNT bytes from P_ADDR into a fresh array in 16-byte frames and decodes them as
	 * GB2312. The stored bytes are used as they are, including any zero bytes.
	 */
	public String YReadString(short P_ADDR, short P_COUNT,String Pwd_H, String Pwd_L, UsbDevice mUsbDevice)
	{   
		byte[] ls_pwd = new byte[8];
        // The array is sized before any check, so P_COUNT must not be negative.
        byte[] p_buffer = new byte[P_COUNT];
		String mystr = null;
        int i,j,m;
	    myconvert(Pwd_H,Pwd_L, ls_pwd);
	    
	    if (P_ADDR<0)
	    {
	    	lasterror = -81;
	    	return null;
	    }
	    
	    // The end bound is P_ADDR+P_COUNT ≤ 494, one byte tighter than YReadEx: 490 with 4 bytes
	    // passes, while 490 with 5 gives -47.
	    if (P_ADDR+P_COUNT>MAX_LEN)
	    {
	    	lasterror = -47;
	    	return null;
	    }
	    
	    
	    
	    try {
				hsignal.acquire();
				
				for(i=0;i<P_COUNT/16;i++)
				{
					lasterror = Y_Read(p_buffer,P_ADDR+i*16,16,ls_pwd, mUsbDevice,i*16);
					if (lasterror !=0) {
						hsignal.release();
						
						return null;
					}
				}
				
				//剩余字节数
				m = P_COUNT-i*16;
				if (m>0)
				{
					lasterror = Y_Read(p_buffer,P_ADDR+i*16,m,ls_pwd, mUsbDevice,i*16);
					if (lasterror !=0) {
						hsignal.release();
						
						return null;
					}
				}
				
				hsignal.release();
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    
	    try {
		    mystr = new String(p_buffer, "gb2312");
	    } catch (UnsupportedEncodingException e) {
	    	lasterror = -1012;
	    	return null;
	    }
	    
	    return mystr;
		
	}
	
	
	/**
	 * Encodes P_Data as GB2312 and writes the bytes from P_ADDR with the same boundary-then-8-byte
	 * scheme as YWriteEx. No terminator is written, and the byte count is returned on success.
	 */
	public int YWriteString(String P_Data, short P_ADDR,String Pwd_H, String Pwd_L, UsbDevice mUsbDevice)
	{   
		
		byte[]  ls_pwd =  new byte[8];
		int i,j,k,h,m,n;
	    
		
		if (P_ADDR<0)
	    {
	    	lasterror = -81;
	    	return lasterror;
	    }
		
		myconvert(Pwd_H,Pwd_L, ls_pwd);
		
		byte[] p_buffer = new byte[128];
		
		try {
			// Each Chinese character takes two bytes, so "AB中" gives n = 4.
			p_buffer = P_Data.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			lasterror = -1012;
			return lasterror;
		}
		
		
		n = p_buffer.length;
		
	  
	    // The end bound is P_ADDR+n ≤ 494; a longer string gives -47 before any transfer.
	    if (P_ADDR+n>MAX_LEN)
	    {
	    	lasterror = -47;
	    	return lasterror;
	    }
		
	    try {
			hsignal.acquire();
			
			
			i = 16-P_ADDR%16;
			if (i>n)
			{
				i= n;
			}
			if (i>0)
			{
				for (j=0;j<i/8;j++)
				{
					lasterror = Y_Write(p_buffer, P_ADDR + j*8, 8,ls_pwd, mUsbDevice,j*8);
					
					if (lasterror!=0)
					{
							hsignal.release();
							return lasterror;
						
					}
					
				}
				k = j;
				j = i-k*8;
				if (j>0)
				{
					lasterror = Y_Write(p_buffer, P_ADDR + k*8, j,ls_pwd, mUsbDevice,k*8);
					
					if (lasterror!=0)
					{
						hsignal.release();
						return lasterror;
					
					}
				
				}
			}
			m = n-i;
			h = P_ADDR + i;
			if (m>0)
			{
				for (j=0;j<m/8;j++)
				{
					lasterror = Y_Write(p_buffer, h + j*8, 8,ls_pwd, mUsbDevice,i+j*8);
					
					if (lasterror!=0)
					{
							hsignal.release();
							return lasterror;
						
					}
					
				}
				k = j;
				j = m-k*8;
				if (j>0)
				{
					lasterror = Y_Write(p_buffer, h + k*8, j,ls_pwd, mUsbDevice,i+k*8);
					
					if (lasterror!=0)
					{
						hsignal.release();
						return lasterror;
					
					}
				
				}
			}
			
			hsignal.release();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return n;
	}
	
	/**
	 * Needs at least 32 hex characters. Bytes 8-15 go out first as type 0, then bytes 0-7 as type
	 * 1, and the second frame is skipped if the first fails.
	 */
	public int SetCal_2(String P_DATA, UsbDevice mUsbDevice)
	{
		byte[] Data = HexStringTobyteArray (P_DATA);
		
		try {
			hsignal.acquire();
			
			lasterror = NT_SetCal_2(Data,(byte)0,mUsbDevice,8);
			if (lasterror !=0) {
				hsignal.release();
				return lasterror;
			}
			
			lasterror = NT_SetCal_2(Data,(byte)1,mUsbDevice,0);
		    hsignal.release();
	    } catch (InterruptedException e) 
		{
	    	e.printStackTrace();
	    }
		
		return lasterror;
	}
	
	/**
	 * Encodes ss as GB2312, appends at least one zero byte, and has the device transform each
	 * whole 8-byte block with command 0x08. The result is returned as two hex digits per byte.
	 */
	public String EncString(String ss, UsbDevice mUsbDevice)
	{
		int mylen;
		int mylen2;
		byte[] p_buffer = new byte[128];
		
		try {
			p_buffer = ss.getBytes("gb2312");
			mylen = p_buffer.length;
			// The +1 adds a zero terminator, and short input is padded to 8: "hello" (5 bytes)
			// gives 8 bytes and 16 hex digits.
			mylen2 = mylen + 1;
		    if (mylen2<8)
		    {
		    	mylen2 = 8;
		    }
		} catch (UnsupportedEncodingException e) {
			lasterror = -1012;
			return null;
		}
		
		byte[] data = new byte[mylen2];
		byte[] Data_Result = new byte[mylen2];
		
		//对data进行复制
		System.arraycopy(p_buffer, 0, data, 0, p_buffer.length);
		
		System.arraycopy(data, 0, Data_Result, 0, mylen2);
		
		int i=0;
		
		try {
			hsignal.acquire();
		
		    // Only whole blocks are sent; a trailing partial block keeps its plain bytes, since
		    // Data_Result starts as a copy of data. "ABCDEFGHIJ" gives 11 bytes: bytes 0-7 are
		    // transformed, and I, J and the zero come out unchanged.
		    for (i=0;i<=mylen2-8;i+=8)
		    {
	    	      lasterror = NT_Cal(data,Data_Result,mUsbDevice,i);
	    	      if (lasterror !=0)
	    	      {
	    		      hsignal.release();
	    		      return null;
	    		 
	    	      }
		    }
		    hsignal.release();
		} catch (InterruptedException e) 
		{
	    	e.printStackTrace();
	    }
		
		//把结果转成十六进制字符串返回
		
		String result = "";
		for (i=0;i<=mylen2-1;i++)
		{
			result = result + myhex(Data_Result[i]);
		}
		
		return result;
	}
	
    /**
     * Transforms the 8 bytes of EncBuffer in place with command 0x08; read them back with
     * GetEncBuf.
     */
    public int Cal(UsbDevice mUsbDevice)
    {
		try {
				hsignal.acquire();
				
				lasterror = NT_Cal(EncBuffer,EncBuffer,mUsbDevice,0);
				hsignal.release();
          } catch (InterruptedException e) 
          {
        	  e.printStackTrace();
          }
	return lasterror;
    }
    
	/**
	 * Same as SetCal_2 but with command 0x0d.
	 */
	public int SetCal_New(String P_DATA, UsbDevice mUsbDevice)
	{
		byte[] Data = HexStringTobyteArray (P_DATA);
		
		try {
			hsignal.acquire();
			
			lasterror = NT_SetCal_New(Data,(byte)0,mUsbDevice,8);
			if (lasterror !=0) {
				hsignal.release();
				return lasterror;
			}
			
			lasterror = NT_SetCal_New(Data,(byte)1,mUsbDevice,0);
		    hsignal.release();
	    } catch (InterruptedException e) 
		{
	    	e.printStackTrace();
	    }
		
		return lasterror;
	}
	
	/**
	 * Same as EncString but with command 0x0c.
	 */
	public String EncString_New(String ss, UsbDevice mUsbDevice)
	{
		int mylen;
		int mylen2;
		byte[] p_buffer = new byte[128];
		
		try {
			p_buffer = ss.getBytes("gb2312");
			mylen = p_buffer.length;
			mylen2 = mylen + 1;
		    if (mylen2<8)
		    {
		    	mylen2 = 8;
		    }
		} catch (UnsupportedEncodingException e) {
			lasterror = -1012;
			return null;
		}
		
		byte[] data = new byte[mylen2];
		byte[] Data_Result = new byte[mylen2];
		
		//对data进行复制
		System.arraycopy(p_buffer, 0, data, 0, p_buffer.length);
		
		System.arraycopy(data, 0, Data_Result, 0, mylen2);
		
		int i=0;
		
		try {
			hsignal.acquire();
		
		    for (i=0;i<=mylen2-8;i+=8)
		    {
	    	      lasterror = NT_Cal_New(data,Data_Result,mUsbDevice,i);
	    	      if (lasterror !=0)
	    	      {
	    		      hsignal.release();
	    		      return null;
	    		 
	    	      }
		    }
		    hsignal.release();
		} catch (InterruptedException e) 
		{
	    	e.printStackTrace();
	    }
		
		//把结果转成十六进制字符串返回
		
		String result = "";
		for (i=0;i<=mylen2-1;i++)
		{
			result = result + myhex(Data_Result[i]);
		}
		
		return result;
	}
	
    /**
     * Same as Cal but with command 0x0c.
     */
    public int Cal_New(UsbDevice mUsbDevice)
    {
		try {
				hsignal.acquire();
				
				lasterror = NT_Cal_New(EncBuffer,EncBuffer,mUsbDevice,0);
				hsignal.release();
          } catch (InterruptedException e) 
          {
        	  e.printStackTrace();
          }
	return lasterror;
    }
    
    /**
     * Builds the 8-byte password and 8-byte data from hex halves and sends them without taking the
     * semaphore.
     */
    public int SetCal(String P_PWD_H,String P_PWD_L,String P_M0_H,String P_M0_L, UsbDevice mUsbDevice)
	{
		
		byte[] P_PWD = new byte[8];//系数密码
		byte[] P_DATA = new byte[8];//系数初始化
		
		myconvert(P_PWD_H,P_PWD_L, P_PWD );
		myconvert(P_M0_H,P_M0_L, P_DATA );
		
		
		lasterror = y_setcal(P_DATA,P_PWD,mUsbDevice);
		
		return lasterror;
	}
    
    /**
     * Sends command 0x06 laid out like a Y_Write frame for address 0 and 8 bytes, with the
     * password at bytes 5-12 and the data at 13-20. A non-zero answer byte 0 gives -82.
     */
    private int y_setcal(byte[] P_DATA, byte[] P_PWD,UsbDevice mUsbDevice)
	{
		byte[] TempSendBuffer = new byte[25];
		byte[] TempRecBuffer = new byte[25];
		int Result = 0;

		
		lasterror = 0;

		TempSendBuffer[1] = 0x06;
		TempSendBuffer[2] = 0;
		TempSendBuffer[3] = 0;
		TempSendBuffer[4] = 8;
		for (int i = 0; i <= 7; i++) {
			TempSendBuffer[i + 5] = P_PWD[i];
		}

		for (int i = 0; i <= 7; i++) {
			TempSendBuffer[i + 13] = P_DATA[i];
		}

		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != 0) {
			return lasterror;
		}

		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		
	
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}

		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer,MAX_TRANSE_LEN,0);

	
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		mConnection.close();
	
		if (TempRecBuffer[0] != 0) {
			lasterror = -82;

		}
		return lasterror;
	}
    
    /**
     * Widens a byte to its unsigned value, e.g. -1 becomes 255.
     */
    private long conver(byte x)
    {
    	long y = x;
    	
    	if (y<0)
    	{
    		y=y+256;
    	}
    	return y;
    }
    
    /**
     * Software decryption of a StrEnc result with the given hex key; no device is used.
     */
    public String DecString(String P_DEC, String key)
    {
    	return StrDec(P_DEC,key);
    }
    
	/**
	 * Stores the low byte of p_data at index 0-7 of EncBuffer; other indexes return -199.
	 */
	public int SetEncBuf(int p_addr, short p_data)
	{
		
		if (p_addr > 7 || p_addr<0)
		{
			lasterror = -199;
			return lasterror;
		}
		
		EncBuffer[p_addr] = (byte)p_data;
		return 0;
		
	}
	
	/**
	 * Returns the EncBuffer byte sign-extended; other indexes return 0 with lasterror -198.
	 */
	public short GetEncBuf(int p_addr)
	{
		
		if (p_addr > 7 || p_addr < 0)
		{
			lasterror = -198;
			return 0;
		}
		
		return EncBuffer[p_addr];
	}
	
	/**
	 * Returns NT_ReSet's code, which is +82 when the device refuses.
	 */
	public int ReSet(UsbDevice mUsbDevice)
	{
		try {
			hsignal.acquire();
			
			lasterror = NT_ReSet(mUsbDevice);
			
			hsignal.release();
	    } catch (InterruptedException e) 
	    {
	    	e.printStackTrace();
	    }
		
		return lasterror;
	}
	
	/**
	 * Parses P_DATA two hex digits at a time into 8 bytes. Fewer than 16 digits leave trailing
	 * zeros, more than 16 overrun the array and throw, and an odd count throws at the last pair.
	 */
	public int SetID(String P_DATA,UsbDevice mUsbDevice)
	{
		byte[] Data = new byte[8];
		int i=0;
		int k=0;
		
		for (i=0;i<P_DATA.length();i=i+2)
		{
			String tempstr = P_DATA.substring(i, i+2);
			k = HexToInt(tempstr);
			Data[i/2] = (byte) k;
		}
		
		
		try {
				hsignal.acquire();
				
				lasterror = NT_SetID(Data,mUsbDevice);
				
				hsignal.release();
	    } catch (InterruptedException e) 
	    {
	    	e.printStackTrace();
	    }
		
	return lasterror;
	}
	
	/**
	 * Sends command 0x56; a refusal returns +82, as ReSet does.
	 */
	public int SetUReadOnly(UsbDevice mUsbDevice)
	{
		try {
			hsignal.acquire();
			
			lasterror = NT_SetUReadOnly(mUsbDevice);
			
			hsignal.release();
	    } catch (InterruptedException e) 
	    {
	    	e.printStackTrace();
	    }
		
		return lasterror;
	}
	
	/**
	 * The buffers are SM2-sized, but only 21 bytes move each way.
	 */
	private int NT_SetUReadOnly(UsbDevice mUsbDevice)
	{
        byte[] TempSendBuffer = new byte[SM2_MAX_TRANSE_LEN];
		byte[] TempRecBuffer = new byte[256];
		
		int Result ;
		Result=0;
	
        lasterror = 0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0) {
			return lasterror;
		}
		
		//根据消息号发送
		TempSendBuffer[1] = 0x56;
		
		
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		
	
		if (Result < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		mConnection.close();
		
		if (TempRecBuffer[0] != 0x00)
		{
			lasterror = -0x52;
			return -lasterror;
		}
		return YTSUCCESS;
	}
	
	
	/**
	 * Returns false both for a writable disk and for any failure; get_LastError tells them apart.
	 */
	public boolean IsUReadOnly(UsbDevice mUsbDevice)
	{
		boolean result = false;
		try {
			hsignal.acquire();
			
			result = NT_IsUReadOnly(mUsbDevice);
			
			hsignal.release();
	    } catch (InterruptedException e) 
	    {
	    	e.printStackTrace();
	    }
		
		return result;
	}
	
	/**
	 * Frame 0x57, the next free command byte, as the first commit names no command for this
	 * query. Answer byte 1 is 1 when the U disk is read-only.
	 */
	private boolean NT_IsUReadOnly(UsbDevice mUsbDevice)
	{
        byte[] TempSendBuffer = new byte[SM2_MAX_TRANSE_LEN];
		byte[] TempRecBuffer = new byte[256];
		
        lasterror = 0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0) {
			return false;
		}
		
		TempSendBuffer[1] = 0x57;
		
		int Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return false;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return false;
		}
		mConnection.close();
		
		// Status comes first, and only with status 0 does byte 1 decide the result.
		if (TempRecBuffer[0] != 0x00)
		{
			lasterror = -0x52;
			return false;
		}
		return TempRecBuffer[1] == 1;
	}
	
	
	/**
	 * Sends command 0x55, with byte 2 set to 0x00 when workonly is true and 0xFF otherwise. A
	 * refusal returns +82.
	 */
	public int SetHidOnly(boolean workonly, UsbDevice mUsbDevice)
	{

		try {
			   hsignal.acquire();

			   lasterror = NT_SetHidOnly(workonly, mUsbDevice);
			   
			   hsignal.release();
		} catch (InterruptedException e) 
		{
			   e.printStackTrace();
		}
		
		return lasterror;
	}
	
	
	private int NT_SetHidOnly(boolean workonly, UsbDevice mUsbDevice)
	{
		   byte[] TempSendBuffer = new byte[SM2_MAX_TRANSE_LEN];
		   byte[] TempRecBuffer = new byte[256];
		   
		   int result = 0;
		   lasterror = 0;
		
		   UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);

		   if (lasterror !=0) {
			   return lasterror;
		   }
		   //根据消息号发送
		   TempSendBuffer[1] = 0x55;
		   if (workonly)
		   {
			     TempSendBuffer[2] = 0x00;
		   }
		   else
		   {
			     TempSendBuffer[2] = (byte) 0xFF;
		   }
		   
		   // Unlike the 21-byte commands, this one moves a full 255-byte frame each way.
		   result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer, MAX_BUF_SIZE, 0);
		   
		   if (result < 0) {
			   mConnection.close();
			   
			   lasterror = ERR_SET_REPORT;
			   return lasterror;
		   }
			
		   result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, MAX_BUF_SIZE, 0);

		   if (result < 0) {
			   mConnection.close();
			   lasterror = ERR_GET_REPORT;
			   return lasterror;
		   }

		   mConnection.close();
		
		   if (TempRecBuffer[0] != 0x00)
		   {
			   lasterror = -0x52;
			   return -lasterror;
		   }
		   
		   return YTSUCCESS;
	}
	
	
	
	/**
	 * Software counterpart of EncString. The text becomes GB2312 bytes plus a zero, padded to at
	 * least 8, and each whole 8-byte block goes through EnCode with the hex key. A trailing
	 * partial block stays plain, and the result is uppercase hex.
	 */
	public String StrEnc(String strEnc_, String key)
	{
		int mylen1, mylen2;
		int i = 0;
		String strEnc = strEnc_;
		byte[] p_buffer  = new byte[1024];
		
		try {
			p_buffer = strEnc.getBytes("gb2312");
			mylen1 = p_buffer.length;
			mylen2 = mylen1+1;
			
			if (mylen2<8)
			{
				mylen2 = 8;
			}
		} catch (UnsupportedEncodingException e) {
			lasterror = -1012;
			return null;
		}
		
		
		
		byte[] in = new byte[mylen2];
		
		byte[] data = new byte[mylen2];
		byte[] f = new byte[8];
		
		//把p_buffer复制到data
		for (i=0;i<mylen1;i++)
		{
			data[i] = p_buffer[i];
		}
		
		
		byte[] ms_data = new byte[data.length];
		// Starting from a copy means the partial tail block needs no separate handling.
		ms_data = data.clone();
		
		
		
		//每8个字节加密一次
		for(i=0;i<=mylen2-8;i+=8)
	    {
			for (int mycop=0;mycop<8;mycop++)
			{
				f[mycop] = data[mycop + i];
			}
			
		    EnCode(f,in,key);
			for(int igo=0;igo<8;igo++)
			{
				ms_data[igo+i] = in[igo];
			}
    	}
		
		String result = "";
		
		for (i=0;i<=mylen2-1;i++)
		{
			result = result + myhex(ms_data[i]);
		}
	
	return result;
	}
	
	/**
	 * Reverses StrEnc: each hex pair becomes a byte, each whole 8-byte block goes through DeCode,
	 * and the bytes are decoded as GB2312. The padding zeros stay, so decrypting StrEnc("hello")
	 * gives "hello" followed by three NUL characters.
	 */
	public String StrDec(String strDec, String key)
	{
		byte[] f = new byte[8];
		byte[] outbyte = new byte[8];
		byte[] ms_data;
		byte[] bufferT;
		
	    int ii = 0;
		
	    int iLen = strDec.length();
	
		// For an odd-length string the size drops the last character, and the parse loop then
		// reads past the end and throws.
		int DATALEN = (iLen/2);
		
	
	    int i = 0;
	    ms_data = new byte[DATALEN];
	    bufferT = new byte[ms_data.length];
	
	    //把两个十六进制字符转换为一个字节
	    for (i = 1;i<=iLen;i+=2)
	    {
	    	String strDec2 = strDec.substring(i-1, i+1);
			ms_data[ii] = (byte) HexToInt(strDec2);
			ii = ii + 1;
	    }
	
		//复制ms_data字节数据到bufferT
		bufferT = ms_data.clone();
	
		/*系数解密*/
	    for (i = 0;i<=bufferT.length-8;i+=8)
	    {
			for (int m=0;m<8;m++)
			{
				f[m] = ms_data[i+m];
			}
	
	    	DeCode(f, outbyte, key);
	    	for (int m=0;m<8;m++)
	    	{
	    		bufferT[i+m] = outbyte[m];
	    	}
	    }
	
	   
		String returnStr = "";
		try {
			returnStr = new String(bufferT,"gb2312");
		} catch (UnsupportedEncodingException e) 
		{
			lasterror = -1012;
			return null;
		}
		
	
		return returnStr;
		
	}
	
	/**
	 * Enciphers one 8-byte block with 32 TEA-style rounds. The key is 32 hex characters read as 16
	 * bytes and packed little-endian into k1..k4. inbyte[0..3] and inbyte[4..7] become y1 and y2
	 * the same way, and the output is written back in that order.
	 */
	public void EnCode(byte[] inbyte, byte[] outbyte, String key)
	{
		int i = 0, j = 0;
	
		//16个字节
		long[] ms_key =  new long[16];
		
		//key每两个十六进制字符转换为一个字节
		for (i = 1; i <= key.length(); i += 2)
		{
			// A key longer than 32 hex characters overruns ms_key and throws; a shorter one leaves
			// the remaining key bytes at 0.
			ms_key[j] = HexToInt(key.substring(i-1, i+1));
			j++;
		}
	
	    
	    //--------------16个密钥字节转化成4个32位整数
	    long k1 = 0; for (j = 0; j <= 3;j++){ k1 = k1 + ((ms_key[j]<<(8*j))); }
	    // For a key starting "01020304", k1 is 0x04030201.
	    long k2 = 0; for (j = 0 + 4; j <= 3 + 4; j++){ k2 = k2 + (ms_key[j] << (8 * (j - 4))); }
	    long k3 = 0; for (j = 0 + 4 + 4; j <= 3 + 4 + 4; j++){ k3 = k3 + (ms_key[j] << (8 * (j - 4 - 4))); }
	    long k4 = 0; for (j = 0 + 4 + 4 + 4; j <= 3 + 4 + 4 + 4; j++){ k4 = k4 + (ms_key[j] << (8 * (j - 4 - 4 - 4))); }
	    
	    //--------------加密数据；用2个整数来保存8个字符加密后的结果
		//1.进行加密
	    long sum = 0;
	    long y1 = 0;
	    long y2 = 0;
	
	    for (j = 0; j <= 3; j++) { y1 = y1 + ((conver(inbyte[j]) << (8 * j))); }
	    for (j = 0 + 4; j <= 3 + 4; j++) { y2 = y2 + ((conver(inbyte[j]) << (8 * (j - 4)))); }
	
	    long eww = 0;
	    int n = 32;//加密迭代的次数，迭代轮数
	    while (n > 0) {
	        
	        sum = sum + 0x9e3779b9L;
	        // sum grows by the constant each round and wraps at 32 bits. After 32 rounds it
	        // reaches 0xC6EF3720, the value DeCode starts from.
	        sum = sum & 0xFFFFFFFFL;
	        
	        long W = 0;
	        W = ((y2 << 4) + k1);
	        W = W & 0xFFFFFFFFL;         //每次都必须转化为32位
	        eww = y2 + sum;
	        eww = eww & 0xFFFFFFFFL;
	        W = W ^ eww;
	        W = W & 0xFFFFFFFFL;
	        // Because y2 stays below 2^32 after masking, >> here acts as an unsigned shift.
	        W = W ^ ((y2 >> 5) + k2);
	        W = W & 0xFFFFFFFFL;
	        y1 = y1 + W;
	        y1 = y1 & 0xFFFFFFFFL;
	
	        
	        long W2 = 0;
	        W2 = ((y1 << 4) + k3);
	        W2 = W2 & 0xFFFFFFFFL;
	        eww = y1 + sum;
	        eww = eww & 0xFFFFFFFFL;
	        W2 = W2 ^ eww;
	        W2 = W2 & 0xFFFFFFFFL;
	        W2 = W2 ^ ((y1 >> 5) + k4);
	        W2 = W2 & 0xFFFFFFFFL;
	        y2 = y2 + W2;
	        y2 = y2 & 0xFFFFFFFFL;
	
	        n -= 1;
	    }
		
		//2.把y1 y2写回输出字节
	    for (j = 0; j <= 3; j++) { outbyte[j] = (byte)((y1 >>> (8 * j)) & 0xFF); }
	    for (j = 0 + 4; j <= 3 + 4; j++) { outbyte[j] = (byte)((y2 >>> (8 * (j - 4))) & 0xFF); }
	}
	
	/**
	 * Inverts EnCode for the same key. The rounds run backwards, undoing y2 before y1 in each
	 * round, with sum starting at 32 × 0x9E3779B9 mod 2^32 = 0xC6EF3720 and dropping by the
	 * constant after each round.
	 */
	public void DeCode(byte[] inbyte, byte[] outbyte, String key)
	{
	    int i = 0, j = 0;
		
	    //16个字节
	    long[] ms_key =  new long[16];
		
		//key每两个十六进制字符转换为一个字节
		for (i = 1; i <= key.length(); i += 2)
		{
			ms_key[j] = HexToInt(key.substring(i-1, i+1));
			j++;
		}
		
		//--------------16个密钥字节转化成4个32位整数
				long k1 = 0; for (j = 0; j <= 3;j++){ k1 = k1 + ((ms_key[j]<<(8*j))); }
				long k2 = 0; for (j = 0 + 4; j <= 3 + 4; j++){ k2 = k2 + (ms_key[j] << (8 * (j - 4))); }
				long k3 = 0; for (j = 0 + 4 + 4; j <= 3 + 4 + 4; j++){ k3 = k3 + (ms_key[j] << (8 * (j - 4 - 4))); }
				long k4 = 0; for (j = 0 + 4 + 4 + 4; j <= 3 + 4 + 4 + 4; j++){ k4 = k4 + (ms_key[j] << (8 * (j - 4 - 4 - 4))); }
		//--------------用2个整数来保存8个字符的密文
				long y1 = 0;
				long y2 = 0;
		
				for (j = 0; j <= 3; j++) { y1 = y1 + (conver(inbyte[j]) << (8 * j)); }
				for (j = 0 + 4; j <= 3 + 4; j++) { y2 = y2 + (conver(inbyte[j]) << (8 * (j - 4))); }
		//--------------------------------
				long sum = 0xc6ef3720L;
				int n = 32;//解密迭代的次数，迭代轮数
				long z1 = y1;
				long z2 = y2;
				
				while (n > 0)
				{
				        // Each round subtracts in the reverse order EnCode added, and the 32-bit
				        // masks make the subtractions wrap the same way the additions did.
				        long W2 = 0;
				        W2 = ((z1 << 4) + k3);         
				        W2 = W2 & 0xFFFFFFFFL;      
				        long eww = z1 + sum;
				        eww = eww & 0xFFFFFFFFL;
				        W2 = W2 ^ eww;
				        W2 = W2 & 0xFFFFFFFFL;
				        W2 = W2 ^ ((z1 >> 5) + k4);   
				        W2 = W2 & 0xFFFFFFFFL;         
				        z2 = z2 - W2;
				        z2 = z2 & 0xFFFFFFFFL;
					
				        long W = 0;
				        W = ((z2 << 4) + k1);      
				        W = W & 0xFFFFFFFFL;        
				        eww = z2 + sum;
				        eww = eww & 0xFFFFFFFFL;
				        W = W ^ eww;
				        W = W & 0xFFFFFFFFL;
				        W = W ^ ((z2 >> 5) + k2);  
				        W = W & 0xFFFFFFFFL;        

				        z1 = z1 - W; 
				        z1 = z1 & 0xFFFFFFFFL;       
					
				        sum = sum - 0x9e3779b9L;
				        sum = sum & 0xFFFFFFFFL;         
				        n -= 1;
				}
		    for (j = 0; j <= 3; j++) { outbyte[j] = (byte)((z1 >>> (8 * j)) & 0xFF ); }
		    for (j = 0 + 4; j <= 3 + 4; j++) { outbyte[j] = (byte)((z2 >>> (8 * (j - 4))) & 0xFF ); }
		
	}
	
	/**
	 * Sends up to 128 plaintext bytes with MYENC, with the length in byte 2 and the data from byte
	 * 3, and returns iLen+97 ciphertext bytes taken from answer byte 2 on. Any failure returns a
	 * zero-filled array of that size, so lasterror is the only failure signal.
	 */
	private byte[] NT_SM2_Enc(byte [] strEnc,int iLen,UsbDevice mUsbDevice)
	{
		byte[] TempSendBuffer = new byte[256];
		
		byte[] TempRecBuffer = new byte[256];
		int i;
		
		int Result;
		Result=0;
		
		// 128 input bytes give 225 output bytes, which with the two answer header bytes still fit
		// the 255-byte frame.
		byte[] bufferNew = new byte[iLen+SM2_ADDBYTE];
		lasterror = 0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0)
		{
			return bufferNew;
		}

		TempSendBuffer[1] = MYENC;
		TempSendBuffer[2] = (byte) iLen;
		
		
		for(i=0;i<iLen;i++)
		{
			TempSendBuffer[i+3] = strEnc[i];
		}
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				SM2_MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return bufferNew;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, SM2_MAX_TRANSE_LEN, 0);
		
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return bufferNew;
		}
		
		mConnection.close();
		

		if (lasterror != 0)
		{
			return bufferNew;
		}
		
		// Byte 0 must be 0x20 and byte 1 non-zero; these failures give -50 and -22 respectively.
		if (TempRecBuffer[0] != 0x20)
		{
			lasterror = USBStatusFail;
			return bufferNew;
		}
		
		if (TempRecBuffer[1] == 0)
		{
			lasterror = FAILENC;
			return bufferNew;
		}
		
		for(i=0;i<iLen+SM2_ADDBYTE;i++)
		{
			bufferNew[i] = TempRecBuffer[i+2];
		}
		
		return bufferNew;
	}
	
	/**
	 * Decrypts one ciphertext chunk with MYDEC. The GB2312 user name starts at byte 2, the chunk
	 * length sits at byte 18 and the chunk follows from byte 19, and iLen-97 plaintext bytes are
	 * taken from answer byte 3 on.
	 */
	private byte[] NT_SM2_Dec(byte [] strEnc,int iLen, String userName, UsbDevice mUsbDevice)
	{
		
		// iLen must be at least 97; a shorter chunk gives a negative array size and throws.
		int DataLen = iLen - SM2_ADDBYTE;
		
		byte[] TempSendBuffer = new byte[256];
		byte[] TempRecBuffer = new byte[256];

		byte[] bufferNew = new byte[DataLen];

		byte[] Buffer_S = null;
		
		try {
			Buffer_S = userName.getBytes("gb2312");
		} catch (UnsupportedEncodingException e1) {
			lasterror = -1012;
			return null;
		}
		
		lasterror = 0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0)
		{

			return bufferNew;
		}
		
		TempSendBuffer[1] = MYDEC;
		
		// The name must encode to at most 16 bytes, since the length byte and ciphertext are
		// written from byte 18 over anything longer.
		for(int j=0;j<Buffer_S.length;j++)
		{
			TempSendBuffer[j+2] = Buffer_S[j];
		}
		
		TempSendBuffer[PIN_LEN+2] = (byte) iLen;
		
		
		for(int k= 0;k<iLen;k++)
		{
			TempSendBuffer[PIN_LEN+2+1+k] = strEnc[k];
		}
		
		int Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer,
				SM2_MAX_TRANSE_LEN, 0);
		if (Result<0)
		{
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return bufferNew;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				TempRecBuffer, SM2_MAX_TRANSE_LEN, 0);
		
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return bufferNew;
		}
		
		
		mConnection.close();

		if (lasterror != 0)
		{
			return bufferNew;
		}
		
		// The checks run in the order byte 2 (name or PIN, -24), byte 1 (-22), byte 0 (-50), so a
		// wrong name is reported before a general status failure.
		if (TempRecBuffer[2] != 0x20)
		{
			lasterror = FAILPINPWD;
			return bufferNew;
		}
		
		if (TempRecBuffer[1] == 0)
		{
			lasterror = FAILENC;
			return bufferNew;
		}
		
		
		if (TempRecBuffer[0] != 0x20)
		{
			lasterror = USBStatusFail;
			return bufferNew;
		}
		
		for(int k=0;k<DataLen;k++)
		{
			bufferNew[k] = TempRecBuffer[k+3];
		}	
		return bufferNew;
	}
	
	/**
	 * Encrypts inlen bytes in 128-byte chunks, each through its own MYENC exchange, and
	 * concatenates the outputs. 300 bytes go out as 128, 128 and 44 and come back as 225 + 225 +
	 * 141 = 591 bytes. On an error the ciphertext gathered so far is returned.
	 */
	public byte[] SM2_EncBuf(byte[] inbuf,int inlen,UsbDevice mUsbDevice)
	{
		byte[] outbuf = new byte[0];
		byte[] myoutbuf = null;
		
		int i,j;
		
		byte[] b = new byte[MAX_ENCLEN+SM2_ADDBYTE];
		byte[] c = null;
		
		i = 0;
		int k=0;
		
		int myremain = inlen;
		
		while(myremain>0)
		{
			if (myremain>MAX_ENCLEN)
			{
				k = MAX_ENCLEN;
			}
			else
			{
				k = myremain;
			}
			
			
			for(j=0;j<k;j++)
			{
				b[j] = inbuf[i+j];
			}

			myoutbuf = NT_SM2_Enc(b,k,mUsbDevice);
			
			if (lasterror!=0)
			{
				return outbuf;
			}
				
			// Each chunk grows outbuf by copying the old array into a new one of the combined
			// length.
			c = new byte[outbuf.length];
			
			System.arraycopy(outbuf, 0, c, 0, outbuf.length);
			outbuf = new byte[myoutbuf.length+c.length];
			System.arraycopy(c, 0, outbuf, 0, c.length);
			System.arraycopy(myoutbuf, 0, outbuf, c.length, myoutbuf.length);

			// Both counters advance by a full 128 even after the last, shorter chunk; myremain
			// reaching zero or below ends the loop.
			i=i+MAX_ENCLEN;
			
			myremain = myremain - MAX_ENCLEN;
		}
		
		return outbuf;
			
	}
	
	/**
	 * Inverse of SM2_EncBuf. It cuts the input at 225 bytes, the size of a full encrypted chunk,
	 * so 591 bytes split as 225, 225 and 141 and yield 128 + 128 + 44 = 300 bytes. Input not
	 * produced by SM2_EncBuf's chunking will not line up with these boundaries.
	 */
	public byte[] SM2_DecBuf(byte[] inbuf, int inlen, String UserName, UsbDevice mUsbDevice)
	{
		byte[] b = new byte[MAX_ENCLEN+SM2_ADDBYTE];
		byte[] outbuf = new byte[0];
		
		byte[] myoutbuf = null;
		
		byte[] c = null;
		
		int k=0;

		int myremain = inlen;
		
		int i=0;
		while (myremain>0)
		{
			if (myremain>MAX_DECLEN)
			{
				k = MAX_DECLEN;
			}
			else
			{
				k = myremain;
			}
			
			
			for(int j=0;j<k;j++)
			{
				b[j] = inbuf[i+j];
			}
				
			myoutbuf = NT_SM2_Dec(b,k,UserName,mUsbDevice);
			
			if (lasterror!=0)
			{
				return outbuf;
			}
			
			c = new byte[outbuf.length];
			
			System.arraycopy(outbuf, 0, c, 0, outbuf.length);
			outbuf = new byte[myoutbuf.length+c.length];
			System.arraycopy(c, 0, outbuf, 0, c.length);
			System.arraycopy(myoutbuf, 0, outbuf, c.length, myoutbuf.length);

			i=i+MAX_DECLEN;
			
			myremain = myremain - MAX_DECLEN;
		}

		return outbuf;
	}
	
	/**
	 * Sends command 0x42, with byte 2 set to 1 when USBOnly and byte 3 set to 1 when HidOnly. A
	 * refusal returns +82. The Boolean arguments are unboxed, so null throws.
	 */
	private int NT_SetU(Boolean USBOnly, Boolean HidOnly, UsbDevice mUsbDevice)
	{
		byte[] TempSendBuffer = new byte[25];
		byte[] TempRecBuffer = new byte[25];

		int Result = 0;
		
		lasterror = 0;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);

		if (lasterror !=0) {
			return lasterror;
		}
		
		TempSendBuffer[1] = 0x42;
		TempSendBuffer[2] = 0;
		
		if (USBOnly == true)
		{
			TempSendBuffer[2] = 1;
		}
		
		TempSendBuffer[3] = 0;
		
		if (HidOnly == true)
		{
			TempSendBuffer[3] = 1;
		}
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer, MAX_TRANSE_LEN, 0);
		
		
		if (Result < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0, TempRecBuffer, MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		
		if (TempRecBuffer[0] != 0x00)
		{
			lasterror = -0x52;
			return -lasterror;
		}
		return YTSUCCESS;
		
		
	}
	
	public int SetU(Boolean USBOnly, Boolean HidOnly,UsbDevice mUsbDevice)
	{
		try {
			
			hsignal.acquire();
			
			lasterror = NT_SetU(USBOnly,HidOnly,mUsbDevice);
			
			
			hsignal.release();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return lasterror;
	}
	
	
	/**
	 * Converts len bytes starting at data[src] into uppercase hex, two digits per byte.
	 */
	private String byteArrayToHexString(byte[] data,int src,int len)
	{
		
		String result = "";
		int i=0;
		for (i=0;i<=len-1;i++)
		{
			result = result + myhex(data[i+src]);
		}
		
		return result;
	}
	
	

	/**
	 * Loads an SM2 key pair. D, X and Y go to bytes 2, 34 and 66, followed by 80 bytes of the
	 * GB2312 user name at 98. The whole 255-byte frame is sent, and status 0x20 in byte 0 means
	 * success.
	 */
	private int NT_Set_SM2_KeyPair(String D, String X, String Y, String UserName, UsbDevice mUsbDevice)
	{
		lasterror = 0;
		byte[] ls_D = null;
		byte[] ls_X = null;
		byte[] ls_Y = null;
		byte[] ls_User = null;
		
		try {
			ls_D = HexStringTobyteArray(D);
			ls_X = HexStringTobyteArray(X);
			ls_Y = HexStringTobyteArray(Y);
			ls_User = UserName.getBytes("gb2312");
		} catch (UnsupportedEncodingException  e) {
			lasterror = -1012;
			return lasterror;
		}
		
		byte[] TempSendBuffer = new byte[SM2_MAX_TRANSE_LEN];
		byte[] TempRecBuffer = new byte[256];
		
		TempSendBuffer[1] = SET_ECC_KEY;
		
		
		// D, X and Y must each decode to at least 32 bytes, or the copy throws.
		for (int i = 0; i < ECC_MAXLEN; i++)
		{	
                TempSendBuffer[i + 2 + ECC_MAXLEN * 0] = ls_D[i];
                TempSendBuffer[i + 2 + ECC_MAXLEN * 1] = ls_X[i];
                TempSendBuffer[i + 2 + ECC_MAXLEN * 2] = ls_Y[i];
        }
		
		// Exactly 80 name bytes are copied, so the name must encode to at least 80 bytes or the
		// copy throws.
		for (int i = 0; i < SM2_USENAME_LEN; i++)
		{
                TempSendBuffer[i + 2 + ECC_MAXLEN * 3] = ls_User[i];
		}
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != 0) {
			return lasterror;
		}
	
		int Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer, TempSendBuffer.length, 0);
		
		if (Result < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0, TempRecBuffer, SM2_MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		
		if (TempRecBuffer[0] != 0x20)
		{
			lasterror = USBStatusFail;
		}
		
		return lasterror;
		
	}
	
	/**
	 * Asks the device to generate a key pair. With status 0x20 the answer holds the private key in
	 * bytes 1-32, X in 33-64 and Y in 65-96, stored as hex in gGenPriKey, gGenPubKeyX and
	 * gGenPubKeyY.
	 */
	private int NT_GenKeyPair(UsbDevice mUsbDevice)
	{
		
		lasterror = 0;
		byte[] TempSendBuffer = new byte[SM2_MAX_TRANSE_LEN];
		byte[] TempRecBuffer = new byte[256];
		
		TempSendBuffer[1] = GEN_KEYPAIR;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != 0) {
			return lasterror;
		}
		
		int Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer, TempSendBuffer.length, 0);
		
		if (Result < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0, TempRecBuffer, SM2_MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();

		if (TempRecBuffer[0] != 0x20)
		{
			lasterror = FAILEDGENKEYPAIR;
			return lasterror;
		}
		
	
		gGenPriKey = byteArrayToHexString(TempRecBuffer,1,ECC_MAXLEN);
		gGenPubKeyX = byteArrayToHexString(TempRecBuffer,ECC_MAXLEN+1,32);
		gGenPubKeyY = byteArrayToHexString(TempRecBuffer,ECC_MAXLEN*2+1, 32);
	
		
	return lasterror;
		
	}
	
	
	/**
	 * Reads the stored public key and name: X from bytes 1-32, Y from 33-64 and the 80-byte name
	 * field from 65-144. All three are kept as hex, so the name is hex-encoded rather than text.
	 */
	private int NT_Get_SM2_PubKey(UsbDevice mUsbDevice)
	{
		
		lasterror = 0;
		byte[] TempSendBuffer = new byte[SM2_MAX_TRANSE_LEN];
		byte[] TempRecBuffer = new byte[256];
		
		TempSendBuffer[1] = GET_ECC_KEY;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != 0) {
			return lasterror;
		}
		
		
		int Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer, TempSendBuffer.length, 0);
		
		if (Result < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}

		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0, TempRecBuffer, SM2_MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		
		if (TempRecBuffer[0] != 0x20)
		{
			lasterror = USBStatusFail;
			return lasterror;
		}
	 
		gPublicX = byteArrayToHexString(TempRecBuffer,1,ECC_MAXLEN);
		gPublicY = byteArrayToHexString(TempRecBuffer,1+ECC_MAXLEN*1, ECC_MAXLEN);
		gsm2_UerName = byteArrayToHexString(TempRecBuffer,1+ECC_MAXLEN*2,SM2_USENAME_LEN);
	
		
		
		
		return lasterror;
		
	}
	
	/**
	 * Changes the PIN. The old and new PIN each fill a 16-byte field, from byte 2 and from byte
	 * 18, so both must encode to at least 16 bytes. Byte 0 must be 0x20 (-50 otherwise) and byte 1
	 * must be 0x20 (-24 otherwise).
	 */
	private int NT_Set_Pin(String UserPin, String NewPin, UsbDevice mUsbDevice)
	{
		
		lasterror = 0;
		byte[] ls_Pin = null;
		byte[] ls_NPin = null;
		
		
		try {
			ls_Pin = UserPin.getBytes("gb2312");
			ls_NPin = NewPin.getBytes("gb2312");
		} catch (UnsupportedEncodingException  e) {
			lasterror = -1012;
			return lasterror;
		}
		
		byte[] TempSendBuffer = new byte[SM2_MAX_TRANSE_LEN];
		byte[] TempRecBuffer = new byte[256];
		
		TempSendBuffer[1] = SET_PIN;
		
		for (int i = 0; i < PIN_LEN; i++)
		{	
			TempSendBuffer[i + 2 + PIN_LEN * 0] = ls_Pin[i];
			TempSendBuffer[i + 2 + PIN_LEN * 1] = ls_NPin[i]; 
        }
		
        UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
        if (lasterror != 0) {
        	return lasterror;
        }

        
		int Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer, TempSendBuffer.length, 0);
		
		if (Result < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0, TempRecBuffer, SM2_MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		
		if (TempRecBuffer[0] != 0x20)
		{
			lasterror = USBStatusFail;
			return lasterror;
		}
		
		if(TempRecBuffer[1] != 0x20)
		{
			lasterror = FAILPINPWD;
		}
		
	return lasterror;
		
	}
	
	/**
	 * Signs a 32-byte digest. The first 16 name bytes go to bytes 2-17 and the digest to 18-49,
	 * and the 64 signature bytes come from answer byte 2 on. Byte 1 is checked before byte 0;
	 * failures return a zero array, or null when the name cannot be encoded.
	 */
	private byte[] sub_NT_Sign(byte mycmd, byte[] Data, String UserName, UsbDevice mUsbDevice)
	{
		byte[] Result = new byte[ECC_MAXLEN*2];
		byte[] TempSendBuffer = new byte[SM2_MAX_TRANSE_LEN];
		byte[] TempRecBuffer = new byte[256];
		lasterror = 0;
		
		byte[] Buffer_S = null;
		
		try {
			Buffer_S = UserName.getBytes("gb2312");
		} catch (UnsupportedEncodingException e1) {
			lasterror = -1012;
			return null;
		}
		
		TempSendBuffer[1] = mycmd;
		
		// The name must encode to at least 16 bytes, and only the first 16 are sent.
		for(int j=0;j<PIN_LEN;j++)
		{
			TempSendBuffer[j+2] = Buffer_S[j];
		}
		
		for(int k= 0;k<32;k++)
		{
			TempSendBuffer[PIN_LEN+2+k] = Data[k];
		}
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != 0) {
			return Result;
		}
		
		int Retu = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer, TempSendBuffer.length, 0);
		
		if (Retu < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return Result;
		}
		
		Retu = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0, TempRecBuffer, SM2_MAX_TRANSE_LEN, 0);
		if (Retu < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return Result;
		}
		
		mConnection.close();

		if (lasterror != 0)
		{
			return Result;
		}
		
		if (TempRecBuffer[1] != 0x20)
		{
			lasterror = FAILPINPWD;
			return Result;
		}
		
		if (TempRecBuffer[0] != 0x20)
		{
			lasterror = USBStatusFail;
			return Result;
		}
		
		for(int i=0;i<ECC_MAXLEN*2;i++)
		{
			Result[i] = TempRecBuffer[i+2];
		}
		
	return Result;
		
	}
	
	/**
	 * YTSIGN is a byte, so this call reaches the byte overload of sub_NT_Sign.
	 */
	private byte[] NT_Sign(byte[] Data,String UserName,UsbDevice mUsbDevice)
	{
		return sub_NT_Sign(YTSIGN,Data,UserName,mUsbDevice);	
	}
	
	private byte[] NT_Sign_2(byte[] Data,String UserName,UsbDevice mUsbDevice)
	{
		return sub_NT_Sign(YTSIGN_2,Data,UserName,mUsbDevice);	
	}
	
	
	/**
	 * Sends 32 bytes of myR at bytes 2-33 and the first 64 bytes of myS at 34-97. Any non-zero
	 * answer byte 1 counts as verified, but only when byte 0 is 0x20. Failures return false with
	 * lasterror set.
	 */
	private boolean NT_Verfiy(byte[] myR,byte[] myS,UsbDevice mUsbDevice)
	{
		boolean result;
		byte[] TempSendBuffer = new byte[SM2_MAX_TRANSE_LEN];
		byte[] TempRecBuffer = new byte[256];
		lasterror = 0;

		TempSendBuffer[1] = YTVERIFY;
		
		for(int i=0;i<ECC_MAXLEN;i++)
		{
			TempSendBuffer[i+2] = myR[i];
		}
		
		for(int i=0;i<ECC_MAXLEN*2;i++)
		{
			TempSendBuffer[i+2+ECC_MAXLEN*1] = myS[i];
		}
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror != 0) {
			return false;
		}
		
		int Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer, TempSendBuffer.length, 0);
		
		if (Result < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return false;
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0, TempRecBuffer, SM2_MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return false;
		}
		
		mConnection.close();

		
		if (TempRecBuffer[1] != 0x00)
		{
			result = true;
		}
		else
		{
			result = false;
		}
		
		if (TempRecBuffer[0] != 0x20)
		{
			lasterror = USBStatusFail;
			return false;
		}
		
	return result;
		
	}
	
	/**
	 * Called without the semaphore; the result strings land in gGenPriKey, gGenPubKeyX and
	 * gGenPubKeyY.
	 */
	public int YT_GenKeyPair(UsbDevice mUsbDevice)
	{
		return NT_GenKeyPair(mUsbDevice);
	}
	
	public int Set_SM2_KeyPair(String D, String X, String Y, String UserName, UsbDevice mUsbDevice)
	{
		return NT_Set_SM2_KeyPair(D,X,Y,UserName,mUsbDevice);
	}

	/**
	 * Called without the semaphore; the results land in gPublicX, gPublicY and gsm2_UerName.
	 */
	public int Get_SM2_PubKey(UsbDevice mUsbDevice)
	{
		return NT_Get_SM2_PubKey(mUsbDevice);
	}
	
	/**
	 * Returns the SM2 ciphertext of the GB2312 text as uppercase hex, or "" when lasterror is set
	 * afterwards. An empty string sends nothing.
	 */
	public String SM2_EncString(String ss, UsbDevice mUsbDevice)
	{
		byte[] p_buffer  = new byte[1024];
		int mylen = 0;
		
		try {
			p_buffer = ss.getBytes("gb2312");
			mylen = p_buffer.length;
		} catch (UnsupportedEncodingException e) {
			lasterror = -1012;
			return "";
		}
		
		
		byte []myBuf = SM2_EncBuf(p_buffer, mylen, mUsbDevice);
		
		if (lasterror != 0) 
		{
			return "";
		}

		return byteArrayToHexString(myBuf,0,myBuf.length);
	}
	
	public String SM2_DecString(String ss,String UserName, UsbDevice mUsbDevice)
	{
		// SM2_EncString gives hex, so the hex is decoded back into the ciphertext.
		byte[] b = HexStringTobyteArray(ss);
		
		// When a chunk fails, the plaintext decrypted so far is still decoded and returned, so
		// get_LastError decides whether the string is complete.
		byte[] bytes = SM2_DecBuf(b,b.length,UserName,mUsbDevice);
		
		String strResult = null;
	
		try {
			strResult = new String(bytes,"gb2312");
		} catch (UnsupportedEncodingException e) {
			lasterror = -1012;
			return null;
		}
  
		return strResult;
	}
	
	/**
	 * Runs without the semaphore; the PIN rules are those of NT_Set_Pin.
	 */
	public int YtSetPin(String UserPin, String NewPin, UsbDevice mUsbDevice)
	{
		int Result;
		
		Result= NT_Set_Pin(UserPin,NewPin,mUsbDevice);
		
		
		return Result;
	}
	
	public String GetChipID(UsbDevice mUsbDevice)
	{
		String strResult = "";
		
		try {
			
			hsignal.acquire();
			
			strResult = NT_GetChipID(mUsbDevice);
			
			hsignal.release();
			
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return strResult;
	}
	
	/**
	 * Sends GET_CHIPID (0x53) in a 21-byte frame. With 0x20 in answer byte 0, bytes 1-16 become 32
	 * hex digits; failures return "".
	 */
	private String NT_GetChipID(UsbDevice mUsbDevice)
	{

		byte[] TempSendBuffer = new byte[256];
		byte[] TempRecBuffer = new byte[256];
		lasterror = 0;
		
		TempSendBuffer[1] = GET_CHIPID;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0) {
			
			return "";
		}
		
		int Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer, MAX_TRANSE_LEN, 0);
		
		if (Result < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return "";
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0, TempRecBuffer, MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return "";
		}
		
		mConnection.close();

		if (TempRecBuffer[0] != 0x20) {
			
			lasterror = USBStatusFail;
			return "";
		}
		
		String strResult = byteArrayToHexString(TempRecBuffer,1,ID_LEN);
		
	
		return strResult.toUpperCase();
	}
	
	public String GetProduceDate(UsbDevice mUsbDevice)
	{
		String strResult = "";
		
		try {
			
			hsignal.acquire();
			
			strResult = NT_GetProduceDate(mUsbDevice);
			
			hsignal.release();
			
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return strResult;
	}
	
	/**
	 * Sends command 0x0f and reads the answer exactly as NT_GetChipID does, returning bytes 1-16
	 * as 32 hex digits.
	 */
	private String NT_GetProduceDate(UsbDevice mUsbDevice)
	{

		byte[] TempSendBuffer = new byte[256];
		byte[] TempRecBuffer = new byte[256];
		lasterror = 0;
		
		TempSendBuffer[1] = 0x0f;
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0) {
			return "";
		}
		
		int Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer, MAX_TRANSE_LEN, 0);
		
		if (Result < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return "";
		}
		
		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0, TempRecBuffer, MAX_TRANSE_LEN, 0);
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return "";
		}
		
		mConnection.close();

		if (TempRecBuffer[0] != 0x20) {
			
			lasterror = USBStatusFail;
			return "";
		}
		
		String strResult = byteArrayToHexString(TempRecBuffer,1,ID_LEN);
		
	
		return strResult.toUpperCase();
	}
	
	
	/**
	 * Sends GETFUNCVER; answer byte 1 is the result and byte 0 a status. The result is copied
	 * before the status check, and a non-zero status becomes its signed value minus 256, so 0x05
	 * gives -251.
	 */
	private int NT_GetFuncVer(byte[] P_Result, UsbDevice mUsbDevice)
	{
		int Result = -1;
		byte[] SendBuf = new byte[25];
		byte[] RecBuf = new byte[25];
		UsbDeviceConnection mConnection = null;

		lasterror = 0;
		
		mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror !=0 ) {
			return lasterror;
		}

		SendBuf[1] = (byte) GETFUNCVER;
		
		Result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, SendBuf,
				MAX_TRANSE_LEN, 0);
		
		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}

		Result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,
				RecBuf, MAX_TRANSE_LEN, 0);

		if (Result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}

		mConnection.close();
		P_Result[0] = RecBuf[1];
		if (RecBuf[0]!=0)
		{
			lasterror= RecBuf[0]-256;
			return lasterror;
		}
		return YTSUCCESS;
	}
	
	/**
	 * Returns the byte NT_GetFuncVer copied, even when lasterror reports a status failure.
	 */
	public int GetFuncVer(UsbDevice mUsbDevice)
	{
		byte[] P_Result = new byte[1];
		
		try {
			hsignal.acquire();
		
     	    lasterror = NT_GetFuncVer(P_Result,mUsbDevice);
			
		    hsignal.release();
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		return P_Result[0];
	}
	
	//发送并接收一帧，返回应答的前两个字节
	private int HandleTransferEx(byte[] buf_send, int buf_send_len, byte[] buf_recv, int buf_recv_len,UsbDevice mUsbDevice  )
	{
		int result;
		UsbDeviceConnection mConnection = null;
		lasterror = 0;
		
		mConnection = OpenMyDevice(mUsbDevice);
		if (lasterror !=0) {
			return lasterror;
		}
		
		// Both directions always move MAX_BUF_SIZE bytes, so the buffers handed in must hold at
		// least 255 bytes, whatever length the caller passes.
		result = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, buf_send, MAX_BUF_SIZE, 0);
		
		if (result < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return lasterror;
		}
		
		result = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0,	buf_recv, MAX_BUF_SIZE, 0);
		
		if (result < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return lasterror;
		}
		
		mConnection.close();
		
		// The value Covert.buf2Short reads from offset 0 of the answer becomes both lasterror and
		// the return value, so a non-zero answer code counts as an error.
		lasterror=Covert.buf2Short(buf_recv, 0);
		
		return lasterror;
	}
	
	/**
	 * Builds a 255-byte frame with P0 at byte 1 and paralen parameter bytes from byte 2, and runs
	 * one exchange under the semaphore. It then copies buf_recv_len bytes of answer data from byte
	 * 2, after the two-byte answer code.
	 */
	private int GetBufCarryData(byte P0,byte[] paradata,int paralen,byte[] buf_recv, int buf_recv_len,UsbDevice mUsbDevice )
	{
		byte[] TempSendBuffer = new byte[MAX_BUF_SIZE];
		byte[] TempRecBuffer = new byte[MAX_BUF_SIZE];
		
		lasterror = 0;
		
		TempSendBuffer[1] = P0;
		
		if (paralen>0)
		{
			System.arraycopy(paradata, 0, TempSendBuffer, 2, paralen);
		}
		
	
		try {
			hsignal.acquire();
			
			lasterror = 	HandleTransferEx(TempSendBuffer,paralen + 1,TempRecBuffer,buf_recv_len + 2,mUsbDevice);
			
			hsignal.release();
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		// The copy runs even after a failure, so buf_recv then holds whatever the answer buffer
		// contains, or zeros if no answer arrived.
		if (buf_recv_len > 0)
		{
			System.arraycopy(TempRecBuffer, 2, buf_recv, 0, buf_recv_len);
		}
		
		return lasterror;
	}
	
	private int GetBufNoCarry(byte P0, byte[] buf_recv, int buf_recv_len, UsbDevice mUsbDevice)
	{
         return GetBufCarryData(P0, null, 0, buf_recv, buf_recv_len, mUsbDevice);
	}
	
	/**
	 * Holds the semaphore only inside GetBufCarryData, and no answer data is copied.
	 */
	public int CloseKey(UsbDevice mUsbDevice)
	{
		     return GetBufNoCarry((byte)CLOSE_KEY,null, 0,mUsbDevice);
	}
	
	/**
	 * Sends OPEN_KEY with the key's bytes from byte 2; the hex key must have even length.
	 */
	private int NT_OpenKey(String key, UsbDevice mUsbDevice)
	{
		byte[] TempSendBuffer = new byte[MAX_BUF_SIZE];
		byte[] TempRecBuffer = new byte[MAX_BUF_SIZE];
		

		TempSendBuffer[1] =  (byte)OPEN_KEY;
		
		byte[] Buffer_S = null;
		Buffer_S = HexStringTobyteArray(key);
		System.arraycopy(Buffer_S, 0, TempSendBuffer, 2, Buffer_S.length);
	
        return HandleTransferEx(TempSendBuffer, MAX_KEY_LEN + 1, TempRecBuffer,1 + 1,mUsbDevice);
	}
	
	/**
	 * A key longer than 16 hex characters returns OVER_KEY_LEN without setting lasterror.
	 */
	public int OpenKey(String key, UsbDevice mUsbDevice)
	{
		
		 
		if (key.length()> MAX_KEY_LEN)
		{
			return  OVER_KEY_LEN;
		}
		 

		try {
			hsignal.acquire();

			// The finally releases the permit even if NT_OpenKey throws, for example on an
			// odd-length key.
			try {
				lasterror=NT_OpenKey(key,mUsbDevice);
			} finally {
				hsignal.release();
			}
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}

		return lasterror;
	}
	
	/**
	 * Returns the iSort-th device, counting from 0, that accepts the key; each candidate is opened
	 * and, if that succeeds, closed again. The loop has no fixed bound and ends when FindPort runs
	 * out of devices, returning null with NOUSBKEY.
	 */
	public UsbDevice FindD8(int iSort, String key)
	{
		UsbDevice devkey = null;

		int n = 0;
		
		for (int i = 0; ;i++)
		{
			 devkey = FindPort(i);
			 if (lasterror !=0) {
				return null;
			 }
			 
			 // OpenKey and CloseKey each take the semaphore separately, so it is not held across
			 // the pair.
			 lasterror = OpenKey(key,devkey);
			 if (lasterror == 0)
			 {
				  n++;
				  CloseKey(devkey);
				  if (iSort == (n - 1) )
				  {
				    return devkey;
				  }
			 }
		}
	}
	
	
	/**
	 * Sends RUN_FUNCTION with the GB2312 name from byte 2; the rest of the zero-filled frame ends
	 * it.
	 */
	private int NT_RunFun(String Myfun, int myLen,UsbDevice mUsbDevice)
	{
		byte[] Buffer = null;
		
		try {
			Buffer = Myfun.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) 
		{
			lasterror = -1012;
			return lasterror;
		}
		
		byte[] TempSendBuffer = new byte[MAX_BUF_SIZE];
		byte[] TempRecBuffer = new byte[MAX_BUF_SIZE];
		
		TempSendBuffer[1] =  (byte)RUN_FUNCTION;
		
	    System.arraycopy(Buffer, 0, TempSendBuffer, 2, Buffer.length);

        return HandleTransferEx(TempSendBuffer,myLen + 1, TempRecBuffer, 1 + 1,mUsbDevice);
	}
	
	/**
	 * myLen counts characters plus one, so names of up to 24 characters pass: "main" gives 5,
	 * while a 25-character name gives 26 and is refused without setting lasterror.
	 */
	public int RunFuntion( String Myfun, UsbDevice mUsbDevice)
	{
		int myLen = Myfun.length() + 1;
		
		if (myLen > MAX_FUNNAME)
		{
			 return  FUNCTION_LENGTH_NAME_MORE_THEN_25;
		}
		try {
			hsignal.acquire();

			lasterror = NT_RunFun(Myfun, myLen,mUsbDevice);

			hsignal.release();
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}

		return lasterror;
	}
	
	/**
	 * SET_VAR frame: the offset goes through Covert.var2Buf at byte 2 with width 2. Byte 4 carries
	 * the chunk length (the parameter named address), byte 5 is 0 and the data starts at byte 6,
	 * so a 249-byte chunk ends exactly at byte 254.
	 */
	private int NT_SetVar(byte[] buf, int addbuf, int addroff, int address, UsbDevice mUsbDevice)
	{
		 byte[] TempSendBuffer = new byte[MAX_BUF_SIZE];
		 byte[] TempRecBuffer = new byte[MAX_BUF_SIZE];
		 
		 TempSendBuffer[1] = (byte)SET_VAR;
		 
		 Covert.var2Buf(TempSendBuffer, 2, addroff, 2);
		
		TempSendBuffer[2+2] = (byte) address;
		TempSendBuffer[2+2+1] = 0;
		
          System.arraycopy(buf, addbuf, TempSendBuffer, 2 + 2 + 2, address);
		  return HandleTransferEx(TempSendBuffer, address +2+2+1, TempRecBuffer, 1 + 1,mUsbDevice);

	}
	
	/**
	 * Writes lenbuf bytes from buf[0..] to the device from offset onward in 249-byte chunks. 600
	 * bytes go as 249 at offset, 249 at offset+249 and 102 at offset+498. The first failing chunk
	 * stops the loop and its code is returned.
	 */
	public int SetVar(byte[] buf, int offset, int lenbuf, UsbDevice mUsbDevice)
	{
		int onesize = 0;
		int localoff = offset;
		int i=0;
		int myremain = lenbuf;
		
			try {
				hsignal.acquire();
			 
				while (myremain>0)
				{
					
					onesize = TRANSFER_VAR_SIZE;
					if (myremain<onesize)
					{
						onesize = myremain;
					}
					
					// The offset is cast to short, so offsets above 32767 arrive negative, e.g.
					// 40000 becomes -25536.
					lasterror=NT_SetVar(buf, i, (short)localoff, onesize,mUsbDevice);
					if (lasterror!=0)
					{
						break;
					}
					
					localoff = localoff + TRANSFER_VAR_SIZE;
					
					i= i+TRANSFER_VAR_SIZE;
					myremain = myremain - TRANSFER_VAR_SIZE;
				}
				
				hsignal.release();
				
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			return lasterror;
		
	}
	
	/**
	 * Mirror of NT_SetVar with GET_VAR. The same header asks for the number of bytes in the
	 * parameter named address, and they come back from answer byte 2. They are copied even when
	 * the exchange fails.
	 */
	private byte[] NT_GetVar(int addbuf, int addroff, int address, UsbDevice mUsbDevice)
	{
		byte[] bufresult = new byte[address];
		byte[] TempSendBuffer = new byte[MAX_BUF_SIZE];
        byte[] TempRecBuffer = new byte[MAX_BUF_SIZE];
        
        TempSendBuffer[1] = (byte)GET_VAR   ;                                               
        
        Covert.var2Buf(TempSendBuffer, 2, addroff, 2);
        
        TempSendBuffer[2+2] = (byte)address ;
        TempSendBuffer[2+2+1] = 0;
        lasterror = HandleTransferEx(TempSendBuffer, 2+2+1, TempRecBuffer, address + 1 + 1,mUsbDevice);   
        System.arraycopy(TempRecBuffer, 2, bufresult, 0, address);
		
		return bufresult;
	}
	
	/**
	 * Reads lenbuf bytes from addroff in 249-byte chunks and concatenates them. A failure stops
	 * the loop and returns only the chunks read before it.
	 */
	public byte[] GetVar( int addroff, int lenbuf,
				 UsbDevice mUsbDevice)
	{
		byte[] buf = new byte[0];
		byte[] bufresult=null;
		
		int onesize = 0; 
		int i=0;
		int locaff = addroff;
		int myremain = lenbuf;
		
		try {
			hsignal.acquire();
			
			while(myremain>0)
			{
				onesize = TRANSFER_VAR_SIZE;
				if (myremain < onesize)
				{
					onesize = myremain;
				}
			
				bufresult = NT_GetVar(i, (short)locaff, onesize,mUsbDevice);
				if ( lasterror !=0 ) {
					break;
				}
			
				locaff = locaff + TRANSFER_VAR_SIZE;
				i = i + TRANSFER_VAR_SIZE;
				myremain = myremain - TRANSFER_VAR_SIZE;
				
				byte[] c = new byte[buf.length];
				
				System.arraycopy(buf, 0, c, 0, buf.length);
				buf = new byte[bufresult.length+c.length];
				System.arraycopy(c, 0, buf, 0, c.length);
				System.arraycopy(bufresult, 0, buf, c.length, bufresult.length);
			}
			
			hsignal.release();
			
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		return buf;
	}
	
	/**
	 * Reads two bytes with GET_USER_ID and turns the signed short into 0-65535, so -1 becomes
	 * 65535. Errors show only in lasterror.
	 */
	public int GetUserID(UsbDevice mUsbDevice)
	{
		lasterror = 0;
		byte [] buf = new byte[2];
        
        
        lasterror = GetBufNoCarry((byte)GET_USER_ID, buf, 2,mUsbDevice);

        
        int UserID = Covert.buf2Short(buf, 0);
        if (UserID < 0)
        {
        	UserID = UserID + 65536;
        }
        return UserID;
	}
	
	/**
	 * Returns the two answer bytes as a signed short, while GetUserID widens them to unsigned.
	 */
	public int GetLeaveNumber(UsbDevice mUsbDevice)
	{
		lasterror = 0;
		
		byte [] LeaveNumber = new byte[2];

	    lasterror = GetBufNoCarry((byte)GET_LEAVE_NUMBER, LeaveNumber, 2,mUsbDevice);
	    
	    int result = Covert.buf2Short(LeaveNumber, 0);
		
		return result;
	}
	
	/**
	 * Sends the GB2312 bytes of checkdate as parameters with GET_LEAVE_DAYS and reads two answer
	 * bytes as a signed short; only 2 of the 4 array bytes are filled.
	 */
	public int GetLeaveDays(String checkdate, UsbDevice mUsbDevice)
	{
		
		byte[] buf_send;
		try {
			buf_send = checkdate.getBytes("gb2312"); 
		} catch (UnsupportedEncodingException e) 
		{
			lasterror = -1012;
			return lasterror;
		}

		byte[] LeaveDays = new byte[4];

		lasterror = GetBufCarryData((byte)GET_LEAVE_DAYS,buf_send, buf_send.length, LeaveDays, 2,mUsbDevice);
		  
		int result = Covert.buf2Short(LeaveDays, 0);
      
        return result;
	}
	
	/**
	 * Both bind-count methods send the same GET_BIND_INFO request. This one returns answer data
	 * byte 0 and GetAlreadyBindCount returns byte 1, each as a signed byte, so 0xC8 reads as -56.
	 */
	public int GetLimitBindCount(UsbDevice mUsbDevice)
	{
        lasterror = 0;
        
        byte[] LimitBindCount = new byte[2];

        lasterror = GetBufNoCarry((byte)GET_BIND_INFO, LimitBindCount, 2,mUsbDevice);
       
        return (int)LimitBindCount[0];
	}

	public int GetAlreadyBindCount(UsbDevice mUsbDevice)
	{
        lasterror = 0;
    	
        byte[] AlreadyBindCount = new byte[2];
        
        lasterror = GetBufNoCarry((byte)GET_BIND_INFO, AlreadyBindCount, 2,mUsbDevice);
        
        return (int)AlreadyBindCount[1];
	}
	
	/**
	 * Left-pads with zeros to eight characters, e.g. "12AB" becomes "000012AB"; longer strings
	 * pass unchanged.
	 */
	private String CovertPwd8(String pwd)
	{
		
		int pwdLen = pwd.length();
		String newPwd = pwd;
		
		for(int i = pwdLen;i<8;i++)
		{
			newPwd = "0" + newPwd;//前补0
		}
		
		return newPwd;
		
	}
	
	/**
	 * Writes buf_len bytes from buf[0..] to p_addr in 232-byte frames under one semaphore hold.
	 * 500 bytes go as 232, 232 and 36 at p_addr, p_addr+232 and p_addr+464. Both passwords are
	 * zero-padded to eight characters first.
	 */
	public int WriteEprom(byte[] buf, int p_addr, int buf_len, String spwd1, String spwd2, UsbDevice mUsbDevice)
	{
	    lasterror = 0;
		
	    int i = 0;
	    
	    spwd1 = CovertPwd8(spwd1);
	    spwd2 = CovertPwd8(spwd2);
	    
		int myremain = buf_len;
		int span_local = p_addr;
		
		
		try {
			hsignal.acquire();
			
			while (myremain > 0)
			{
				int onesize = NEW_EPROM_TRANSFER_SIZE;
				if (myremain < NEW_EPROM_TRANSFER_SIZE)
				{
					onesize = myremain;
				}
				lasterror = NT_WriteEprom(buf, i, span_local, onesize,spwd1,spwd2,mUsbDevice );
				if (lasterror != 0) {
					break;
				}
		
				span_local = span_local + NEW_EPROM_TRANSFER_SIZE;
				
				i = i + NEW_EPROM_TRANSFER_SIZE;
				myremain = myremain - NEW_EPROM_TRANSFER_SIZE;
			}
			
			hsignal.release();
			
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		return lasterror;
	}
	
	/**
	 * WRITE_NEW_EPROM frame: the address goes through Covert.var2Buf at byte 2 and the length sits
	 * at byte 4. The two passwords fill 9-byte fields at 5 and 14, and the data starts at 23.
	 */
	private int NT_WriteEprom(byte[] buf, int startpos, int newadd, int buf_len, String spwd1, String spwd2, UsbDevice mUsbDevice)
	{
		byte[] TempSendBuffer = new byte[MAX_BUF_SIZE];
		byte[] TempRecBuffer = new byte[MAX_BUF_SIZE];
	    
		TempSendBuffer[1] = (byte)WRITE_NEW_EPROM;
		
		Covert.var2Buf(TempSendBuffer, 2, newadd, 2);
		
		TempSendBuffer[2 + 2] = (byte)buf_len;
		Covert.var2Buf(TempSendBuffer, 2 + 2 + 1, spwd1, NEW_PWD_LEN);
		Covert.var2Buf(TempSendBuffer, 2 + 2 + 1 + NEW_PWD_LEN, spwd2, NEW_PWD_LEN);
		System.arraycopy(buf, startpos, TempSendBuffer, 2 + 2 + 1 + 2 * NEW_PWD_LEN, buf_len);
		
		lasterror = HandleTransferEx( TempSendBuffer, 2 + 2 + 2 * NEW_PWD_LEN + buf_len, TempRecBuffer, 1 + 1,mUsbDevice);
		return lasterror;
	}
	
	/**
	 * Reads in the same 232-byte chunks as WriteEprom, into buf at matching offsets; a failing
	 * chunk stops the loop.
	 */
	public int ReadEprom(byte[] buf, int p_addr, int buf_len,
						String spwd1, String spwd2, UsbDevice mUsbDevice)
	{
		lasterror = 0;
		int myremain = buf_len;
		
		int span_local = p_addr;
		
		int i = 0;
		
		spwd1 = CovertPwd8(spwd1);
	    spwd2 = CovertPwd8(spwd2);
		
		try {
			hsignal.acquire();
		
		   while (myremain > 0)
		   {
				  int onesize =  NEW_EPROM_TRANSFER_SIZE;
				  if (myremain < NEW_EPROM_TRANSFER_SIZE)
				  {
					  onesize = myremain;
				  }
				  lasterror = NT_ReadEprom( buf, i, span_local, onesize, spwd1, spwd2,mUsbDevice);
				  if ( lasterror != 0 ) {
					  break;
				  }
				 span_local = span_local + NEW_EPROM_TRANSFER_SIZE;
				 
				 i = i + NEW_EPROM_TRANSFER_SIZE;
				 myremain = myremain - NEW_EPROM_TRANSFER_SIZE;
			}
			hsignal.release();
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		return lasterror;
	}
	
	/**
	 * Same header as NT_WriteEprom, but with READ_NEW_EPROM and no data. The answer data starts at
	 * byte 2.
	 */
	private int NT_ReadEprom(byte[] buf, int startpos, int newadd, int buf_len,String spwd1, String spwd2, UsbDevice mUsbDevice )
	{
		byte[] TempSendBuffer = new byte[MAX_BUF_SIZE];
		byte[] TempRecBuffer = new byte[MAX_BUF_SIZE];

		
		TempSendBuffer[1] = (byte)READ_NEW_EPROM;
		
		Covert.var2Buf(TempSendBuffer, 2, newadd, 2);
		
		TempSendBuffer[2 + 2] = (byte)buf_len;
		
		Covert.var2Buf(TempSendBuffer, 2 + 2 + 1, spwd1, NEW_PWD_LEN);
		
		Covert.var2Buf(TempSendBuffer, 2 + 2 + 1 + NEW_PWD_LEN, spwd2, NEW_PWD_LEN);
		
		lasterror = HandleTransferEx( TempSendBuffer, 2 + 2 + 2 * NEW_PWD_LEN, TempRecBuffer, buf_len + 1 + 1,mUsbDevice);
		// The copy runs even when the exchange failed, so that chunk of buf may then hold zeros.
		System.arraycopy(TempRecBuffer, 2, buf, startpos, buf_len);
		return lasterror;
	}
	
	
	/**
	 * Sets the read password with byte 2 = 0; NewSetWritePassword sends byte 2 = 1.
	 */
	public int NewSetReadPassword(String oh, String ol, String nh, String nl,UsbDevice mUsbDevice)
	{
		return  Sub_SetPwd_28K(false, oh, ol, nh, nl,mUsbDevice);
	}
	
	public int NewSetWritePassword(String oh, String ol, String nh, String nl,UsbDevice mUsbDevice)
	{
		return  Sub_SetPwd_28K(true, oh, ol, nh, nl,mUsbDevice);
	}
	
	/**
	 * All four strings are padded to eight characters before the exchange.
	 */
	private int Sub_SetPwd_28K(boolean Writepwd, String oh, String ol, String nh, String nl,UsbDevice mUsbDevice)
	{
		oh = CovertPwd8(oh);
		ol = CovertPwd8(ol);
		
		nh = CovertPwd8(nh);
		nl = CovertPwd8(nl);
			
		try {
			hsignal.acquire();
				
			lasterror = NT_SetPwd_28K(Writepwd, oh, ol, nh, nl,mUsbDevice);
				
			hsignal.release();
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		return lasterror;
	}
	
	/**
	 * SET_PWD frame: the selector sits at byte 2, then old high, old low, new high and new low
	 * fill 9-byte fields at 3, 12, 21 and 30.
	 */
	private int NT_SetPwd_28K(boolean Writepwd, String oh, String ol, String nh, String nl,UsbDevice mUsbDevice)
	{

		byte[] TempSendBuffer = new byte[MAX_BUF_SIZE];
		byte[] TempRecBuffer = new byte[MAX_BUF_SIZE];
		
		TempSendBuffer[1] = (byte)SET_PWD;
		
		TempSendBuffer[2] = 0;
		if (Writepwd)
		{
			TempSendBuffer[2] = 1;
		}
		
		Covert.var2Buf(TempSendBuffer, 2 + 1, oh, NEW_PWD_LEN);
		Covert.var2Buf(TempSendBuffer, 2 + 1 + NEW_PWD_LEN, ol, NEW_PWD_LEN);
		Covert.var2Buf(TempSendBuffer, 2 + 1 + NEW_PWD_LEN*2, nh, NEW_PWD_LEN);
		Covert.var2Buf(TempSendBuffer, 2 + 1 + NEW_PWD_LEN*3, nl, NEW_PWD_LEN);

		lasterror = HandleTransferEx(TempSendBuffer, 2 + NEW_PWD_LEN*4, TempRecBuffer, 1 + 1,mUsbDevice);
		return lasterror;
	}
	
	/**
	 * Overload taking an int command. YtSign passes YTSIGN (0x51) and YtSign_2 passes YTSIGN_2
	 * (0x53) through Sub_YtSign's int parameter, which selects this overload, not the byte one.
	 */
	private byte[] sub_NT_Sign(int mycmd, byte[] Data, String UserName, UsbDevice mUsbDevice)
	{
		byte[] Result = new byte[ECC_MAXLEN*2];
		
		
		lasterror = 0;
		byte[] TempSendBuffer = new byte[SM2_MAX_TRANSE_LEN];
		byte[] TempRecBuffer = new byte[256];
		
		byte[] Buffer_S;
		
		TempSendBuffer[1] = (byte) mycmd;
		
		try {
			Buffer_S = UserName.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			lasterror = -1012;
			return null;
		}
		
		for(int j=0;j<PIN_LEN;j++)
		{
			TempSendBuffer[j+2] = Buffer_S[j];
		}
		
		for(int k= 0;k<32;k++)
		{
			TempSendBuffer[PIN_LEN+2+k] = Data[k];
		}
		
		UsbDeviceConnection mConnection = OpenMyDevice(mUsbDevice);
		
		if (lasterror != 0) {
			return Result;
		}
		
		int Retu = mConnection.controlTransfer(0x21, 0x09, 0x0302, 0, TempSendBuffer, TempSendBuffer.length, 0);
		
		if (Retu < 0) {
			mConnection.close();
			
			lasterror = ERR_SET_REPORT;
			return Result;
		}
		
		Retu = mConnection.controlTransfer(0xA1, 0x01, 0x0301, 0, TempRecBuffer, SM2_MAX_TRANSE_LEN, 0);
		if (Retu < 0) {
			mConnection.close();
			lasterror = ERR_GET_REPORT;
			return Result;
		}
		
		mConnection.close();

		// Byte 1 is checked before byte 0, as in the byte overload.
		if (TempRecBuffer[1] != 0x20)
		{
			lasterror = FAILPINPWD;
			return Result;
		}
		
		if (TempRecBuffer[0] != 0x20)
		{
			lasterror =USBStatusFail;
			return Result;
		}
		
		for(int i=0;i<ECC_MAXLEN*2;i++)
		{
			Result[i] = TempRecBuffer[i+2];
		}
	return Result;
	}
	
	/**
	 * Hashes data with SM2SM3.GetMsgHash and signs the first 32 bytes of that digest on the
	 * device. It returns the 64 signature bytes as 128 hex digits, or "" when lasterror is set.
	 */
	private String Sub_YtSign(int k,String data, String username, UsbDevice mUsbDevice)
	{
		byte[] Data_Buffer = SM2SM3.GetMsgHash(data);
		byte[] myR = sub_NT_Sign(k,Data_Buffer,username,mUsbDevice);
		if (lasterror!=0)
		{
			return "";
		}
		
		return byteArrayToHexString(myR,0,ECC_MAXLEN*2);
	}
	
	public String YtSign(String data,String username, UsbDevice mUsbDevice)
	{
		return Sub_YtSign(YTSIGN,data,username,mUsbDevice);
	}
	
	public String YtSign_2(String data,String username, UsbDevice mUsbDevice)
	{
		return Sub_YtSign(YTSIGN_2,data,username,mUsbDevice);
	}
	
	/**
	 * Hashes data with SM2SM3.GetMsgHash and has the key verify the hex signature (r||s, 128 hex
	 * characters) of that digest with its own public key.
	 */
	public boolean YtVerfiy(String data, String sign, UsbDevice mUsbDevice)
	{
		byte[] Data_Buffer = SM2SM3.GetMsgHash(data);
		// HexStringTobyteArray turns the 128 hex digits into 64 bytes. NT_Verfiy sends the digest
		// and these bytes without taking the semaphore.
		return NT_Verfiy(Data_Buffer, HexStringTobyteArray(sign), mUsbDevice);
	}
}
