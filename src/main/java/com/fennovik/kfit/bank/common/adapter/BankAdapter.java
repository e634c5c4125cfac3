/*
 * Forwards bank operations to a remote bank center over HTTP. Each public operation builds an
 * envelope: its operation name goes under "in_method" and the caller's map is serialized under
 * "in_objectStr". It then hands the envelope to request, which adds the branch code, posts to the
 * BANK_CENTER_URL property and deserializes the reply. A missing reply or a reply that is not a
 * map becomes a local map with "code" and "msg". The bank name is cached per instance: every map
 * reply overwrites it from BANKFLAG, and getBankName fetches it only while the cache is null.
 */
package com.fennovik.kfit.bank.common.adapter;

import com.fennovik.kfit.bank.common.BankConstants;
import com.fennovik.kfit.bank.common.serialize.Serializer;
import com.fennovik.kfit.bank.common.util.HttpPost;

import java.util.HashMap;
import java.util.Map;

/**
 * 银行接口
 *
 */
public class BankAdapter {
	/**
	 * Set once by the constructor and sent as in_branchcode with every post, including the one
	 * made by getBankName.
	 */
	private String branchcode = null;
	/**
	 * Called by request after every map reply, so the cached name always reflects the latest
	 * reply, even when that reply's BANKFLAG is null.
	 */
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	/**
	 * Null means not yet known; getBankName treats that as the signal to ask the center.
	 */
	private String bankName = null;
	//---------------------------------
	public BankAdapter(String branchcode) {
		this.branchcode = branchcode;
	}
	
	//---------------------------------
	/**
	 * 获取银行名称
	 * @return
	 */
	public String getBankName(){
		// Only a non-null cache short-circuits, so after a failed lookup the next call posts
		// again.
		if (bankName != null){
			return bankName;
		}
		else{
			// Built by hand instead of going through request, so this path gets no code/msg
			// wrapping and must add the branch code itself.
			Map requestMap = new HashMap();
			requestMap.put("in_branchcode", branchcode);
			requestMap.put("in_method", "getBankName");
			
			String objectStr = HttpPost.getInstance(BankConstants.getInstance().getProperty("BANK_CENTER_URL")).post(requestMap);
			// With no reply the cache stays untouched and the caller gets null.
			if (objectStr == null) return null;
			Object object = Serializer.deSerialize(objectStr);
			// The reply must deserialize to a String. Anything else, including a map, yields null
			// without touching the cache.
			if (!(object instanceof String)) return null;
			bankName = (String)object;
			return bankName;
		}
	}
	
	//---------------------------------
	public static BankAdapter getInstance(String branchcode){
		return new BankAdapter(branchcode);
	}
	
	//---------------------------------
	public Map open4Bank(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "open4Bank");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map identifySend(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "identifySend");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map identifyReceive(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "identifyReceive");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map changeCardSend(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "changeCardSend");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map changeCardReceive(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "changeCardReceive");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map bindSend(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "bindSend");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map bindReceive(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "bindReceive");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map cancelBindSend(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "cancelBindSend");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map cancelBindReceive(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "cancelBindReceive");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map paySend(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "paySend");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map payReceive(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "payReceive");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map cancelSend(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "cancelSend");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map cancelReceive(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "cancelReceive");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map signSend(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "signSend");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map signReceive(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "signReceive");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map endSignSend(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "endSignSend");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map endSignReceive(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "endSignReceive");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map drawSend(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "drawSend");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map drawReceive(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "drawReceive");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	/**
	 * batchDraw, like the single draw calls, passes its map through untouched; any batching is
	 * done remotely, not here.
	 */
	public Map batchDraw(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "batchDraw");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map payBackSend(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "payBackSend");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map payBackReceive(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "payBackReceive");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map batchPayBack(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "batchPayBack");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map downLoadSettleFile(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "downLoadSettleFile");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map downLoadAccountFile(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "downLoadAccountFile");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map makePayBackFile(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "makePayBackFile");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map makeSettleFile(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "makeSettleFile");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	/**
	 * Despite its general name, this forwards exactly like the others, with "process" as the
	 * method value.
	 */
	public Map process(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "process");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map makeSavePlanFile(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "makeSavePlanFile");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map sendBankData(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "sendBankData");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map makeBankDataFile(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "makeBankDataFile");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map querySign(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "querySign");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map getAgreement(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "getAgreement");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map accountManage(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "accountManage");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map decryptMsg(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "decryptMsg");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map encryptMap(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "encryptMap");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map addAgreement(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "addAgreement");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map getCertInfo(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "getCertInfo");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map updateSomeCertDate(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "updateSomeCertDate");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map resetPasswordSend(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "resetPasswordSend");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map resetPasswordReceive(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "resetPasswordReceive");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map batchQuery(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "batchQuery");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	public Map singleQuery(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "singleQuery");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	public Map signBackgroud(Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", "signBackgroud");
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	// ---------------------------------
	public Map request(String method,Map paramMap) {
		Map requestMap = new HashMap();
		requestMap.put("in_method", method);
		requestMap.put("in_objectStr", Serializer.serialize(paramMap));
		
		return request(requestMap);
	}
	
	//---------------------------------
	/**
	 * 请求
	 * @param paramMap 参数
	 * @return
	 */
	protected Map request(Map paramMap){
		// Added here, not in the wrappers, so every operation carries the branch code. Any
		// in_branchcode already in the map is overwritten.
		paramMap.put("in_branchcode", branchcode);
		// The URL is read from the shared configuration on every call and passed to
		// HttpPost.getInstance each time.
		String objectStr = HttpPost.getInstance(BankConstants.getInstance().getProperty("BANK_CENTER_URL")).post(paramMap);
		Map result = new HashMap(); 
		
		// A null reply maps to code "0001" (no connection to the bank center). A reply that does
		// not deserialize to a map maps to code "0002" (interface error). These two codes are the
		// only values this adapter sets itself.
		if (objectStr == null) {
			result.put("code", "0001");
			result.put("msg", "跟银行中心系统连接失败！");
			return result;
		}
		else{
			Object object = Serializer.deSerialize(objectStr);
			if (!(object instanceof Map)) {
				result.put("code", "0002");
				result.put("msg", "系统接口错误！");
				return result;
			}
			else{
				// On success the deserialized map is returned as the result, so its keys,
				// including any code or msg, are whatever the center sent.
				result = (Map)object;
				// 设置BankAdapter的银行名称
				setBankName((String)result.get("BANKFLAG"));
				return result;
			}
		}
	}
}
