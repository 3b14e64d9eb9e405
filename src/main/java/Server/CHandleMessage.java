/*
 * Serves requests that arrive as JSON text over a WebSocket. Analy parses each message, and
 * subAnaly picks a handler from its FunName field. The handler reads its own fields, often finds
 * the target USB device by path name through GetDeviceByString, passes the arguments to the
 * same-named method on mSoftKey, and sends one JSON reply through SendResult. Each reply carries
 * type "Process", a running order number, a LastError code and a return_value whose JSON type
 * depends on the handler. Three fields keep state between messages: number counts replies,
 * lasterror holds the latest lookup outcome, and gOutSimpleData holds the result of sWrite or
 * sWrite_2 until sRead sends it. A message that fails to parse, or that has a missing field or a
 * field failing its cast, gets no reply; the handler just returns false.
 */
package Server;

import SoftKey.CD8.D8;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.example.usbkey3a.MainActivity;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Each instance is bound to the single WebSocket given to its constructor, and its counters live
 * across every message handled through that instance, so requests on one connection affect each
 * other's order numbers and stored results.
 */
public class CHandleMessage {
	/**
	 * Order number written into each reply and then incremented by SendResult. ResetOrder,
	 * GotoOrder and MoveOrder set it, and their own reply then carries the new value: with number
	 * at 5, MoveOrder with order 2 makes it 7, the reply says 7, and the next reply says 8.
	 */
	public int number=0;
	/**
	 * Result of the last sWrite or sWrite_2, kept for the next sRead. It starts at 0, so an sRead
	 * before any write sends 0 as return_value.
	 */
	private int gOutSimpleData = 0;
	public D8 mSoftKey;
	/**
	 * Set to 0 by every successful GetDeviceByString and to -92 when the path is not found.
	 * Handlers test it right after the lookup instead of testing the device for null. Cal,
	 * Cal_New, StarGenKeyPair, GetPubKeyX, GetPubKeyY and GetSm2UserName then overwrite it with a
	 * value from mSoftKey, which stays until the next lookup resets it.
	 */
	public int lasterror;
	/**
	 * The only outlet for replies: SendResult sends every response message through this
	 * connection.
	 */
	public WebSocket conn;

	/**
	 * Reads the static MainActivity.mUsbManager once here to build mSoftKey. GetDeviceByString
	 * reads the same static again on every lookup and calls getDeviceList on it, so it must be set
	 * before any request that carries a Path.
	 */
	public CHandleMessage(WebSocket onconn) {
		conn = onconn;
		mSoftKey = new D8(MainActivity.mUsbManager);
	}

	//封装终端返回消息
	private boolean SendResult(int LastError, boolean result) {
		try {
			JSONObject replyObject = new JSONObject();
			replyObject.put("type", "Process");
			replyObject.put("order", number);
			replyObject.put("LastError", LastError);
			replyObject.put("return_value", result);
			// The counter moves before the send, so the next reply gets a fresh order number
			// whatever the send does.
			number++;
			conn.send(replyObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Numeric form, used for integer results from mSoftKey and by many handlers to echo the lookup
	 * error code as return_value as well.
	 */
	private boolean SendResult(int LastError, int result){
		try {
			JSONObject replyObject = new JSONObject();
			replyObject.put("type", "Process");
			replyObject.put("order", number);
			replyObject.put("LastError", LastError);
			replyObject.put("return_value", result);
			number++;
			conn.send(replyObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * String form, used for device names, encoded or decoded text, signatures and key values;
	 * failure branches pass "" or a fixed zero string so the JSON type stays a string.
	 */
	private boolean SendResult(int LastError, String result){
		try {
			JSONObject replyObject = new JSONObject();
			replyObject.put("type", "Process");
			replyObject.put("order", number);
			replyObject.put("LastError", LastError);
			replyObject.put("return_value", result);
			number++;
			conn.send(replyObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Entry point for one raw message. org.json throws when the text is not a JSON object or has
	 * no FunName, and the catch turns that into false with no reply and number unchanged. Any
	 * unchecked exception escaping subAnaly, such as a failed cast in the order commands, ends the
	 * same way. The function name is printed to standard output before dispatch.
	 */
	public boolean Analy(String message)
	{
		try
		{
			JSONObject obj = new JSONObject(message);
			String functionname;
			functionname = obj.get("FunName").toString();
			System.out.println(functionname);
			// The result is true only when a reply was built and handed to the connection. An
			// unknown name or a handler that caught an exception yields false.
			return subAnaly(functionname, obj);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;

	}
	
	/**
	 * Dispatches on the exact, case-sensitive FunName. Most cases hand the whole JSON object to a
	 * handler that catches its own exceptions. The order commands and the MacAddr and ComputerName
	 * cases are handled inline. JSONException is declared because the inline get("order") calls
	 * can throw it, and Analy catches it.
	 */
	private boolean subAnaly(String functionname, JSONObject obj_input) throws JSONException {
		switch (functionname) {//执行函数名
			case "sWrite":
				return sWrite(obj_input);
			case "sRead":
				return sRead();
			case "FindPort":
				return FindPort(obj_input);
			case "sWrite_2":
				return sWrite_2(obj_input);
			case "FindPort_2":
				return FindPort_2(obj_input);
			case "GetID_1":
				return GetID_1(obj_input);
			case "GetID_2":
				return GetID_2(obj_input);
			case "GetVersion":
				return GetVersion(obj_input);
			case "YWriteString":
				return YWriteString(obj_input);
			case "YReadString":
				return YReadString(obj_input);
			case "SetReadPassword":
				return SetReadPassword(obj_input);
			case "SetWritePassword":
				return SetWritePassword(obj_input);
			case "GetBuf":
				return GetBuf(obj_input);
			case "SetBuf":
				return SetBuf(obj_input);
			case "YWrite":
				return YWrite(obj_input);
			case "YRead":
				return YRead(obj_input);
			case "SetCal":
				return SetCal(obj_input);
			case "SetID":
				return SetID(obj_input);
			case "GetProduceDate":
				return GetProduceDate(obj_input);
			case "YWriteEx":
				return YWriteEx(obj_input);
			case "YReadEx":
				return YReadEx(obj_input);
			case "GetVersionEx":
				return GetVersionEx(obj_input);
			case "SetCal_2":
				return SetCal_2(obj_input);
			case "Cal":
				return Cal(obj_input);
			case "EncString":
				return EncString(obj_input);
			case "DecString":
				return DecString(obj_input);
			case "sWriteEx":
				return sWriteEx(obj_input);
			case "sWrite_2Ex":
				return sWrite_2Ex(obj_input);
			case "FindPort_3":
				return FindPort_3(obj_input);
			case "sWriteEx_New":
				return sWriteEx_New(obj_input);
			case "sWrite_2Ex_New":
				return sWrite_2Ex_New(obj_input);
			case "GetEncBuf":
				return GetEncBuf(obj_input);
			case "SetEncBuf":
				return SetEncBuf(obj_input);
			case "SetCal_New":
				return SetCal_New(obj_input);
			case "Cal_New":
				return Cal_New(obj_input);
			case "EncString_New":
				return EncString_New(obj_input);
			case "ReSet":
				return ReSet(obj_input);
			case "GetPubKeyX":
				return GetPubKeyX(obj_input);
			case "GetPubKeyY":
				return GetPubKeyY(obj_input);
			case "StarGenKeyPair":
				return StarGenKeyPair(obj_input);
			case "SM2_EncString":
				return SM2_EncString(obj_input);
			case "SM2_DecString":
				return SM2_DecString(obj_input);
			case "YtSetPin":
				return YtSetPin(obj_input);
			case "YtSign":
				return YtSign(obj_input);
			case "YtSign_2":
				return YtSign_2(obj_input);
			case "YtVerfiy":
				return YtVerfiy(obj_input);
			case "Set_SM2_KeyPair":
				return Set_SM2_KeyPair(obj_input);
			case "GetSm2UserName":
				return GetSm2UserName(obj_input);
			case "GetChipID":
				return GetChipID(obj_input);
			case "SetUReadOnly":
				return SetUReadOnly(obj_input);
			case "SetHidOnly":
				return SetHidOnly(obj_input);
			case "IsUReadOnly":
				return IsUReadOnly(obj_input);
			case "FindU":
				return FindU(obj_input);
			case "FindU_2":
				return FindU_2(obj_input);
			case "FindU_3":
				return FindU_3(obj_input);
			// These three read fields of mSoftKey as they stand, with no device lookup and no call
			// on mSoftKey first, and always report LastError 0.
			case "GenPriKey":
				return get_GenPriKey();
			case "GenPubKeyX":
				return get_GenPubKeyX();
			case "GenPubKeyY":
				return get_GenPubKeyY();
			// Both reply with LastError 0: the first with the static MainActivity.macAddress, the
			// second with the platform's Build.SERIAL value.
			case "MacAddr":
				return SendResult(0, MainActivity.macAddress);
			case "ComputerName":
				return SendResult(0,Build.SERIAL);
			// After number is set to 0, SendResult puts 0 in the reply and leaves number at 1.
			case "ResetOrder":
			    number = 0;
			    return SendResult(0, 0);
			case "GotoOrder":
				// The cast needs the JSON value to be held as an Integer; any other type throws
				// ClassCastException, which Analy catches, so no reply goes out and number stays
				// as it was. With order 10 the reply carries 10 and the next one 11.
				number=(int)obj_input.get("order");
			    return SendResult(0, 0);
			case "MoveOrder":
				// Relative move: with number at 5 and order -2, number becomes 3, the reply
				// carries 3 and the next reply 4. The same Integer cast rule as GotoOrder applies.
				int move_step = (int)obj_input.get("order");
				number+=move_step;
			    return SendResult(0, 0);
			// Changes nothing but sends a reply with the current number, so it only advances the
			// counter by one.
			case "ContinueOrder":
			    return SendResult(0, 0);
			default:
				// An unrecognised name returns false with no reply and no change to number.
				return false;
		}
	}
	/**
	 * Turns a find result into the string sent to the client. A nonzero RET gives "" without
	 * touching device, so device may be null then; RET 0 returns its name, so device must be
	 * non-null whenever RET is 0. That name is what clients later send back as Path.
	 */
	private String DevicePathToString(UsbDevice device,int RET){
		if (RET != 0) {
			return "";
		} else {
			return device.getDeviceName();
		}
	}
	/**
	 * Looks up the attached device whose name equals Path, ignoring letter case, and returns the
	 * first match in map iteration order. lasterror is cleared first so that a value left by an
	 * earlier handler cannot look like a lookup failure. When nothing matches, including an empty
	 * device list, it leaves -92 in lasterror and returns null.
	 */
	private UsbDevice GetDeviceByString(String Path)
	{
		lasterror = 0;//获取设备清理一下lasterror
		UsbManager usbmanage = MainActivity.mUsbManager;
		Iterator<UsbDevice> iterator = usbmanage.getDeviceList().values().iterator();
		while(iterator.hasNext()) {
			UsbDevice mDevice = iterator.next();
			// Lower-casing both sides lets "/DEV/BUS/USB/001/002" match a device named
			// "/dev/bus/usb/001/002".
			String devname = mDevice.getDeviceName().toLowerCase();
			if (mDevice != null && devname.equals(Path.toLowerCase())) {
				return mDevice;
			}
		}
		//未找到设备
		lasterror = -92;
		return null;
	}

	/**
	 * Shows the shape most device handlers share. Fields are read first, so a missing one throws
	 * before the lookup and leaves lasterror untouched. A failed lookup sends the error code as
	 * both LastError and return_value. On success the reply pairs mSoftKey.get_LastError() with
	 * the method's own result.
	 */
	private boolean ReSet(JSONObject obj_input) {
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			// Checking lasterror rather than device works only because GetDeviceByString always
			// sets it, to 0 or -92, on every call.
			if (lasterror!=0){
				return SendResult(lasterror, lasterror);
			}else {
				int ret = mSoftKey.ReSet(device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * The four key strings come from toString on the JSON values, so a numeric value arrives as
	 * its decimal text, e.g. 1234 becomes "1234". Missing keys throw and end in false with no
	 * reply.
	 */
	private boolean SetCal(JSONObject obj_input) {
		try {
			String Hkey = obj_input.get("Hkey").toString();
			String Lkey = obj_input.get("Lkey").toString();
			String new_Hkey = obj_input.get("new_Hkey").toString();
			String new_Lkey = obj_input.get("new_Lkey").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0) {
				return SendResult(lasterror, lasterror);
			}else {
				int ret = mSoftKey.SetCal(Hkey,Lkey,new_Hkey,new_Lkey,device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Same flow as SetCal, but with one Key string in place of the four key strings.
	 */
	private boolean SetCal_2(JSONObject obj_input) {
		try {
			String key = obj_input.get("Key").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0) {
				return SendResult(lasterror, lasterror);
			}else {
				int ret = mSoftKey.SetCal_2(key,device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Same flow as SetCal_2, calling SetCal_New on mSoftKey instead.
	 */
	private boolean SetCal_New(JSONObject obj_input) {
		try {
			String key = obj_input.get("Key").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0) {
				return SendResult(lasterror, lasterror);
			}else {
				int ret = mSoftKey.SetCal_New(key,device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Needs no device and no Path. pos must be a JSON integer held as Integer or the cast throws
	 * and no reply is sent. lasterror is not touched here.
	 */
	private boolean GetBuf(JSONObject obj_input){
		try {
			int nIndex = (Integer) obj_input.get("pos");
			int ret = mSoftKey.GetBuf(nIndex);
			return SendResult(mSoftKey.get_LastError(),ret);
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * InData is narrowed to short, so only its low 16 bits survive: 70000 is sent as 4464 and
	 * 40000 as -25536. Unlike SetEncBuf, the reply uses SetBuf's own return value as both
	 * LastError and return_value.
	 */
	private boolean SetBuf(JSONObject obj_input){
		try {
			int nIndex = (Integer) obj_input.get("pos");
			int data = (Integer)obj_input.get("InData");
			int ret = mSoftKey.SetBuf(nIndex,(short)data);
			return SendResult(ret, ret);
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Same narrowing of InData to short as SetBuf, but the reply takes LastError from
	 * get_LastError().
	 */
	private boolean SetEncBuf(JSONObject obj_input){
		try {
			int nIndex = (Integer) obj_input.get("pos");
			int data = (Integer)obj_input.get("InData");
			int ret = mSoftKey.SetEncBuf(nIndex,(short)data);
			return SendResult(mSoftKey.get_LastError(),ret);
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Like GetBuf, no device lookup; pos must be held as an Integer.
	 */
	private boolean GetEncBuf(JSONObject obj_input){
		try {
			int nIndex = (Integer) obj_input.get("pos");
			int ret = mSoftKey.GetEncBuf(nIndex);
			return SendResult(mSoftKey.get_LastError(),ret);
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * W_Hkey and W_Lkey go in first, followed by the new pair, all converted with toString before
	 * the device lookup.
	 */
	private boolean SetReadPassword(JSONObject obj_input) {
		try {
			String W_Hkey = obj_input.get("W_Hkey").toString();
			String W_Lkey = obj_input.get("W_Lkey").toString();
			String newH = obj_input.get("new_Hkey").toString();
			String newL = obj_input.get("new_Lkey").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0) {
				return SendResult(lasterror, lasterror);
			}else {
				int ret = mSoftKey.SetReadPassword(W_Hkey,W_Lkey,newH,newL,device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}

	}
	/**
	 * Same fields and flow as SetReadPassword; only the mSoftKey method differs.
	 */
	private boolean SetWritePassword(JSONObject obj_input) {
		try {
			String W_Hkey = obj_input.get("W_Hkey").toString();
			String W_Lkey = obj_input.get("W_Lkey").toString();
			String newH = obj_input.get("new_Hkey").toString();
			String newL = obj_input.get("new_Lkey").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0) {
				return SendResult(lasterror, lasterror);
			}else {
				int ret = mSoftKey.SetWritePassword(W_Hkey,W_Lkey,newH,newL,device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}

	}
	/**
	 * On a failed lookup the return_value is a fixed all-zero string rather than the error code,
	 * so clients always get a string.
	 */
	private boolean GetProduceDate(JSONObject obj_input) {
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror, "000000000000000");
			}else {
				String result = mSoftKey.GetProduceDate(device);
				return SendResult(mSoftKey.get_LastError(),result);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Seed is passed as text from toString, whatever its JSON type.
	 */
	private boolean SetID(JSONObject obj_input) {
		try {
			String Seed = obj_input.get("Seed").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror, lasterror);
			}else {
				int ret = mSoftKey.SetID(Seed,device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Each FindU variant forwards the same JSON object to the matching FindPort variant, so the
	 * fields needed and the reply are identical.
	 */
	private boolean FindU(JSONObject obj_input) {
		try {
			return FindPort(obj_input);
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	private boolean FindU_2(JSONObject obj_input) {
		try {
			return FindPort_2(obj_input);
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	private boolean FindU_3(JSONObject obj_input) {
		try {
			return FindPort_3(obj_input);
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * A failed lookup sends 0 as return_value instead of repeating the error code, so clients must
	 * read LastError to tell failure apart.
	 */
	private boolean GetVersion(JSONObject obj_input) {
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror, 0);
			}else{
				int ret = mSoftKey.GetVersion(device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Same flow as GetVersion, including the 0 return_value on lookup failure.
	 */
	private boolean GetVersionEx(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror, 0);
			}else{
				int ret = mSoftKey.GetVersionEx(device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * The result of mSoftKey.Cal is kept in lasterror and sent as return_value next to
	 * get_LastError(). It stays in lasterror until the next device lookup clears it.
	 */
	private boolean Cal(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror, lasterror);
			}else {
				lasterror = mSoftKey.Cal(device);
				return SendResult(mSoftKey.get_LastError(),lasterror);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Same flow as Cal, storing Cal_New's result in lasterror.
	 */
	private boolean Cal_New(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror, lasterror);
			}else {
				lasterror = mSoftKey.Cal_New(device);
				return SendResult(mSoftKey.get_LastError(),lasterror);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * On lookup failure it sends a fixed all-zero string so the JSON type matches the chip ID
	 * string of the success path.
	 */
	private boolean GetChipID(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror, "0000000000000000");
			}else {
				String ret = mSoftKey.GetChipID(device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Takes only Path; the outcome comes from mSoftKey through get_LastError() and the method's
	 * return.
	 */
	private boolean SetUReadOnly(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror, lasterror);
			}else {
				int ret = mSoftKey.SetUReadOnly(device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	private boolean SetHidOnly(JSONObject obj_input){
		try {
			// The cast needs a JSON boolean; a string such as "true" throws ClassCastException and
			// ends in false with no reply.
			boolean isHideOnly = (boolean)obj_input.get("IsHidOnly");
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror, lasterror);
			}else {
				int ret = mSoftKey.SetHidOnly(isHideOnly,device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Uses the boolean overload on both branches, sending false when the lookup fails.
	 */
	private boolean IsUReadOnly(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror, false);
			}else {
				boolean ret = mSoftKey.IsUReadOnly(device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Second half of the sWrite/sWrite_2 exchange: sends the stored result, e.g. 1234 after an
	 * sWrite that stored 1234. LastError comes from whatever mSoftKey call ran last, which need
	 * not be the write.
	 */
	private boolean sRead(){
		try {
			return SendResult(mSoftKey.get_LastError(),gOutSimpleData);
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends sWriteEx's result directly and leaves gOutSimpleData unchanged, so a later sRead does
	 * not see it.
	 */
	private boolean sWriteEx(JSONObject obj_input){
		try {
			int InData = (int)obj_input.get("InData");
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror,lasterror);
			}else {
				int ret = mSoftKey.sWriteEx(InData,device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}

	}

	/**
	 * On lookup failure it sends 0 rather than the error code as return_value.
	 */
	private boolean sWriteEx_New(JSONObject obj_input){
		try {
			int InData = (int)obj_input.get("InData");
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror,0);
			}else {
				int ret = mSoftKey.sWriteEx_New(InData,device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}

	}
	/**
	 * First half of a two-message exchange: the device result goes into gOutSimpleData for a later
	 * sRead, and the reply's return_value is lasterror, which on this branch is 0 from the lookup.
	 */
	private boolean sWrite(JSONObject obj_input){
		try {
			int InData = (int)obj_input.get("InData");
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror,lasterror);
			}else {
				//结果留给sRead返回
				gOutSimpleData = mSoftKey.sWriteEx(InData,device);
				return SendResult(mSoftKey.get_LastError(),lasterror);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Returns the sWrite_2Ex result directly and sends 0 as return_value when the lookup fails.
	 */
	private boolean sWrite_2Ex(JSONObject obj_input){
		try {
			int InData = (int)obj_input.get("InData");
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror,0);
			}else {
				int nRet = mSoftKey.sWrite_2Ex(InData,device);
				return SendResult(mSoftKey.get_LastError(),nRet);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Same flow as sWrite_2Ex, calling sWrite_2Ex_New.
	 */
	private boolean sWrite_2Ex_New(JSONObject obj_input){
		try {
			int InData = (int)obj_input.get("InData");
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror,0);
			}else {
				int nRet = mSoftKey.sWrite_2Ex_New(InData,device);
				return SendResult(mSoftKey.get_LastError(),nRet);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Same exchange as sWrite but stores sWrite_2Ex's result. sWrite and sWrite_2 share
	 * gOutSimpleData, so sRead sends whichever ran last.
	 */
	private boolean sWrite_2(JSONObject obj_input){
		try {
			int InData = (int)obj_input.get("InData");
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror,lasterror);
			}else {
				gOutSimpleData = mSoftKey.sWrite_2Ex(InData,device);
				return SendResult(mSoftKey.get_LastError(),lasterror);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Needs no Path; start, in_data and verf_data must all be Integers. The status is read from
	 * get_LastError() straight after the call, and it both fills LastError and decides whether a
	 * device name or "" is sent. The lasterror field is not touched.
	 */
	private boolean FindPort_3(JSONObject obj_input){
		try {
			int Start_Port= (int)obj_input.get("start");
			int InData = (int)obj_input.get("in_data");
			int verfData = (int)obj_input.get("verf_data");
			UsbDevice device = mSoftKey.FindPort_3(Start_Port,InData,verfData);
			int ret = mSoftKey.get_LastError();
			return SendResult(ret, DevicePathToString(device,ret));
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Same as FindPort_3 with the same three integer fields, calling FindPort_2.
	 */
	private boolean FindPort_2(JSONObject obj_input){
		try {
			int Start_Port= (int)obj_input.get("start");
			int InData = (int)obj_input.get("in_data");
			int verfData = (int)obj_input.get("verf_data");
			UsbDevice device = mSoftKey.FindPort_2(Start_Port,InData,verfData);
			int ret = mSoftKey.get_LastError();
			return SendResult(ret, DevicePathToString(device,ret));
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Only start is read. A zero status returns the device name that clients use as Path in later
	 * requests, and any other status returns "".
	 */
	private boolean FindPort(JSONObject obj_input){
		try {
			int Start_Port= (int)obj_input.get("start");
			UsbDevice device = mSoftKey.FindPort(Start_Port);
			int ret = mSoftKey.get_LastError();
			return SendResult(ret, DevicePathToString(device,ret));
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Address and len are narrowed to short, so values above 32767 wrap, e.g. 40000 becomes
	 * -25536.
	 */
	private boolean YWriteEx(JSONObject obj_input){
		try {
			int Address = (int)obj_input.get("Address");
			int Len = (int)obj_input.get("len");
			String HKey = obj_input.get("HKey").toString();
			String LKey = obj_input.get("LKey").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror,lasterror);
			}else {
				int nRet = mSoftKey.YWriteEx((short)Address,(short)Len,HKey,LKey,device);
				return SendResult(mSoftKey.get_LastError(),nRet);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Same fields and short narrowing as YWriteEx.
	 */
	private boolean YReadEx(JSONObject obj_input){
		try {
			int Address = (int)obj_input.get("Address");
			int Len = (int)obj_input.get("len");
			String HKey = obj_input.get("HKey").toString();
			String LKey = obj_input.get("LKey").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror,lasterror);
			}else {
				int ret = mSoftKey.YReadEx((short)Address,(short)Len,HKey,LKey,device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}

	}

	/**
	 * Sends 0 as return_value when the lookup fails, leaving the error only in LastError.
	 */
	private boolean GetID_1(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror,0);
			}else {
				int ret = mSoftKey.GetID_1(device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Same flow as GetID_1, calling GetID_2.
	 */
	private boolean GetID_2(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror,0);
			}else{
				int ret = mSoftKey.GetID_2(device);
				return SendResult(mSoftKey.get_LastError(),ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Both InData and Address are narrowed to short and passed data first, then address, then the
	 * two key strings.
	 */
	private boolean YWrite(JSONObject obj_input){
		try {
			int Data = (int)obj_input.get("InData");
			int Address = (int)obj_input.get("Address");
			String HKey = obj_input.get("HKey").toString();
			String LKey = obj_input.get("LKey").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror!=0){
				return SendResult(lasterror,lasterror);
			}else {
				int nRet = mSoftKey.YWrite((short)Data,(short)Address,HKey,LKey,device);
				return SendResult(mSoftKey.get_LastError(),nRet);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Address is narrowed to short; a failed lookup sends 0 as return_value.
	 */
	private boolean YRead(JSONObject obj_input){
		try {
			int Address = (int) obj_input.get("Address");
			String HKey = obj_input.get("HKey").toString();
			String LKey = obj_input.get("LKey").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, 0);
			} else {
				int nRet = mSoftKey.YRead((short) Address, HKey, LKey, device);
				return SendResult(mSoftKey.get_LastError(), nRet);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * The text from InString is passed whole; only Address is narrowed to short, and a failed
	 * lookup returns 0, not the error code.
	 */
	private boolean YWriteString(JSONObject obj_input){
		try {
			String str = obj_input.get("InString").toString();
			int Address = (int)obj_input.get("Address");
			String HKey = obj_input.get("HKey").toString();
			String LKey = obj_input.get("LKey").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, 0);
			} else {
				int nRet = mSoftKey.YWriteString(str,(short) Address, HKey, LKey, device);
				return SendResult(mSoftKey.get_LastError(), nRet);
			}

		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Address and len are narrowed to short; a failed lookup sends "" so the reply keeps its
	 * string type.
	 */
	private boolean YReadString(JSONObject obj_input){
		try {
			int Address = (int)obj_input.get("Address");
			int Len = (int)obj_input.get("len");
			String HKey = obj_input.get("HKey").toString();
			String LKey = obj_input.get("LKey").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, "");
			} else {
				String strBuf = mSoftKey.YReadString((short)Address,(short)Len,HKey,LKey,device);
				return SendResult(mSoftKey.get_LastError(), strBuf);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * A failed lookup sends "" so the reply keeps the string type of the encrypted result.
	 */
	private boolean EncString(JSONObject obj_input){
		try {
			String str = obj_input.get("InString").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, "");
			} else {
				String enc_str = mSoftKey.EncString(str,device);
				return SendResult(mSoftKey.get_LastError(), enc_str);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Same flow as EncString, calling EncString_New.
	 */
	private boolean EncString_New(JSONObject obj_input){
		try {
			String str = obj_input.get("InString").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, "");
			} else {
				String enc_str = mSoftKey.EncString_New(str,device);
				return SendResult(mSoftKey.get_LastError(), enc_str);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Needs no device: it calls StrDec on mSoftKey and always reports LastError 0. A missing
	 * InString or Key throws and sends nothing.
	 */
	private boolean DecString(JSONObject obj_input){
		try {
			String InString = obj_input.get("InString").toString();
			String Key = obj_input.get("Key").toString();
			String dec_str = mSoftKey.StrDec(InString, Key);
			return SendResult(0, dec_str);
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}

	}
	/**
	 * Keeps YT_GenKeyPair's result in lasterror and sends it as return_value. The generated values
	 * can then be fetched through GenPriKey, GenPubKeyX and GenPubKeyY.
	 */
	private boolean StarGenKeyPair(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, lasterror);
			} else {
				lasterror = mSoftKey.YT_GenKeyPair(device);
				return SendResult(mSoftKey.get_LastError(), lasterror);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Sends the field with whichever SendResult overload matches its declared type, with no check
	 * that anything was generated.
	 */
	private boolean get_GenPriKey(){
			return SendResult(0, mSoftKey.gGenPriKey);
	}
	private boolean get_GenPubKeyX(){
		return SendResult(0, mSoftKey.gGenPubKeyX);
	}
	private boolean get_GenPubKeyY(){
		return SendResult(0, mSoftKey.gGenPubKeyY);
	}
	/**
	 * The reply's LastError is Get_SM2_PubKey's return value, also kept in lasterror, and
	 * return_value is gPublicX read after that call.
	 */
	private boolean GetPubKeyX(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, "");
			} else {
				lasterror = mSoftKey.Get_SM2_PubKey(device);
				return SendResult(lasterror, mSoftKey.gPublicX);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Repeats Get_SM2_PubKey and sends gPublicY, so the X and Y requests each make their own call.
	 */
	private boolean GetPubKeyY(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, "");
			} else {
				lasterror = mSoftKey.Get_SM2_PubKey(device);
				return SendResult(lasterror, mSoftKey.gPublicY);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * A failed lookup sends "" in place of the encrypted text.
	 */
	private boolean SM2_EncString(JSONObject obj_input){
		try {
			String inString = obj_input.get("InString").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, "");
			} else {
				String Enc_string= mSoftKey.SM2_EncString(inString,device);
				return SendResult(mSoftKey.get_LastError(), Enc_string);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Pin goes to mSoftKey together with the data and device, and a failed lookup sends "".
	 */
	private boolean SM2_DecString(JSONObject obj_input){
		try {
			String data = obj_input.get("InString").toString();
			String Pin = obj_input.get("Pin").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, "");
			} else {
				String dec_string = mSoftKey.SM2_DecString(data,Pin,device);
				return SendResult(mSoftKey.get_LastError(), dec_string);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * The old and new PIN strings come from OldPin and NewPin; a failed lookup sends the error
	 * code in both slots.
	 */
	private boolean YtSetPin(JSONObject obj_input){
		try {
			String old_pin = obj_input.get("OldPin").toString();
			String new_pin = obj_input.get("NewPin").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, lasterror);
			} else {
				int ret = mSoftKey.YtSetPin(old_pin,new_pin,device);
				return SendResult(mSoftKey.get_LastError(), ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * SignMsg and Pin come from toString, and a failed lookup sends "" in place of the signature.
	 */
	private boolean YtSign(JSONObject obj_input){
		try {
			String SignMsg = obj_input.get("SignMsg").toString();
			String pin = obj_input.get("Pin").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, "");
			} else {
				String YTsign = mSoftKey.YtSign(SignMsg,pin,device);
				return SendResult(mSoftKey.get_LastError(), YTsign);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Same flow and fields as YtSign, calling YtSign_2.
	 */
	private boolean YtSign_2(JSONObject obj_input){
		try {
			String SignMsg = obj_input.get("SignMsg").toString();
			String pin = obj_input.get("Pin").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, "");
			} else {
				String YTsign = mSoftKey.YtSign_2(SignMsg,pin,device);
				return SendResult(mSoftKey.get_LastError(), YTsign);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Uses the boolean overload on both branches, sending false when the lookup fails.
	 */
	private boolean YtVerfiy(JSONObject obj_input)
	{
		try {
			String SignMsg = obj_input.get("SignMsg").toString();
			String Sign = obj_input.get("Sign").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, false);
			} else {
				boolean ret = mSoftKey.YtVerfiy(SignMsg,Sign,device);
				return SendResult(mSoftKey.get_LastError(), ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * The user name is read from the JSON key "sm2UserName". All five fields must be present
	 * before the lookup runs, or nothing is sent.
	 */
	private boolean Set_SM2_KeyPair(JSONObject obj_input){
		try {
			String priKey = obj_input.get("PriKey").toString();
			String pubKeyX = obj_input.get("PubKeyX").toString();
			String pubKeyY = obj_input.get("PubKeyY").toString();
			String sm2UerName = obj_input.get("sm2UserName").toString();
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, lasterror);
			} else {
				int ret = mSoftKey.Set_SM2_KeyPair(priKey,pubKeyX,pubKeyY,sm2UerName,device);
				return SendResult(mSoftKey.get_LastError(), ret);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs Get_SM2_PubKey and then sends the gsm2_UerName field that mSoftKey holds, with that
	 * call's return as LastError, the same way GetPubKeyX reports its status.
	 */
	private boolean GetSm2UserName(JSONObject obj_input){
		try {
			String Path = obj_input.get("Path").toString();
			UsbDevice device = GetDeviceByString(Path);
			if (lasterror != 0) {
				return SendResult(lasterror, "");
			} else {
				lasterror = mSoftKey.Get_SM2_PubKey(device);
				return SendResult(lasterror, mSoftKey.gsm2_UerName);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

}
