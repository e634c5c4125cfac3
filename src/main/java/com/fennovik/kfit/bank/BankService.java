/*
 * Static gateway that turns caller maps into the key layout that bank adapters read, and picks the
 * adapter by branch code through BankAdapter.getInstance. Single and batch draw and refund calls
 * first prefix every key with in_ and then rebuild the request with formatted yuan and cent
 * amounts. The settle and account file downloads also check YYYYMMDD dates first. File, send and
 * query calls wrap or pass records unchanged. Errors are returned as a map with code and msg
 * (3001, 3002 or 3339) instead of being thrown; unparseable amounts still throw.
 */
package com.fennovik.kfit.bank;

import com.fennovik.kfit.bank.common.adapter.BankAdapter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 银行网关类
 */

public class BankService {
	
	/*
	 * 格式化double类型，去掉小数点
	 */
	public static DecimalFormat decimalFormat = new DecimalFormat("####################");
	/*
	 * 格式化金额，保留两位小数点
	 */
	public static DecimalFormat moneyFormat = new DecimalFormat("#################0.00");
	
	/**
	 * 格式化金额，保留两位小数点
	 * @param charge 金额（元），可带千分位逗号
	 * @return 两位小数的金额字符串，为空时返回0.00
	 */
	public static String formatMoney(String charge) {
		// Null gives "0.00"; commas are stripped before parsing, so "1,234.5" becomes "1234.50",
		// while text that is not a number throws NumberFormatException.
		if(charge==null) return "0.00";
		return ((DecimalFormat) moneyFormat.clone()).format(Double.parseDouble(charge.replaceAll(",", "")));
	}
	
	/**
	 * 金额返回分
	 * @param charge 金额（元）
	 * @return 金额（分）
	 */
	public static String changeYuan2Cent(String charge) {
		// Rounding to two decimals first means a value like "1,234.5" becomes "1234.50", times 100
		// gives 123450.0, and the result is "123450". Rounding on output absorbs double error, so
		// 0.29*100 = 28.999999999999996 still prints "29".
		charge = BankService.formatMoney(charge);
		return ((DecimalFormat) decimalFormat.clone()).format(Double.parseDouble(charge)*100);
	}
	
	/**
	 * 格式化时间 YYYYMMDD
	 */
	public static SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * 校验日期格式 YYYYMMDD，每次复制格式化器（SimpleDateFormat 不是线程安全的）
	 * @param date 日期，为空、不存在（如13月）或带多余字符时抛出ParseException
	 */
	private static void checkDate(String date) throws ParseException {
		// The round trip catches dates the lenient parser would roll over: "20240230" parses to 1
		// March and formats as "20240301", which differs from the input, so it is rejected.
		SimpleDateFormat dateFormat = (SimpleDateFormat) format.clone();
		if (date == null || !date.equals(dateFormat.format(dateFormat.parse(date)))) {
			throw new ParseException(date, 0);
		}
	}
	
	/**
	 * 参数名统一加上 in_ 前缀
	 */
	public static Map getParameterMap(Map inMap) {
		// Builds a new map and leaves the input unchanged, so {branchcode=001} gives
		// {in_branchcode=001}. A null input map throws NullPointerException.
		Map paramMap = new HashMap();
		Iterator it = inMap.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry entry = (Map.Entry) it.next();
	        paramMap.put("in_"+entry.getKey(), entry.getValue());
	    }

		return paramMap;
	}
	
	/**
	 * 以api格式再组合一次参数
	 * @param paramMap
	 */
    protected static Map getDrawParam(Map paramMap) {
    	// putAll comes first so the explicit puts below win, chiefly the formatted amounts. Each
    	// listed key is then present even when the caller left it out, with a null value.
    	Map requestMap = new HashMap();
    	requestMap.putAll(paramMap);
    	
    	//2:网点代码branchcode
    	requestMap.put("in_branchcode", paramMap.get("in_branchcode"));
    	//3:业务代码businesscode
    	requestMap.put("in_businesscode", paramMap.get("in_businesscode"));
    	//4: 申请单业务流水号 
    	requestMap.put("in_appsheetserialno",  paramMap.get("in_appsheetserialno"));
    	//5:银行流水号
    	requestMap.put("in_bankserialno", paramMap.get("in_bankserialno"));
    	//6:银行协议号
    	requestMap.put("in_protocolcode", paramMap.get("in_protocolcode"));
    	//7:签约日期
    	requestMap.put("in_signdate", paramMap.get("in_signdate"));
	  	//8:基金代码    
    	requestMap.put("in_fundcode", paramMap.get("in_fundcode"));
    	//9:存管账户代码 
    	requestMap.put("in_depositacct", paramMap.get("in_depositacct"));
    	//10:证件类型
    	requestMap.put("in_certificatetype", paramMap.get("in_certificatetype"));
    	//11:证件号码
    	requestMap.put("in_certificateno", paramMap.get("in_certificateno"));
    	//12:客户名称
    	requestMap.put("in_investorname", paramMap.get("in_investorname"));
    	//13:申请金额
    	requestMap.put("in_applicationamount", formatMoney((String) paramMap.get("in_applicationamount")));//元
    	//13*:申请金额分 
    	requestMap.put("in_applicationamountCent", changeYuan2Cent((String) paramMap.get("in_applicationamount")));
    	//14:债券流通日期
    	requestMap.put("in_liqdate", paramMap.get("in_liqdate"));
  	
    	return requestMap;
	}
    
    /**
     * 即时扣款
     * @param paramMap
     */
    public static Map drawSend(Map paramMap) {
    	// The prefix step must come before the branch lookup, because the check reads
    	// in_branchcode, not branchcode.
    	paramMap = BankService.getParameterMap(paramMap);
    	Map result = new HashMap();
    	String branchcode = (String) paramMap.get("in_branchcode");
    	// Checked before getDrawParam, so a missing branch code returns 3001 even when the amount
    	// is unparseable.
    	if(branchcode==null){
    		result.put("code", "3001");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		// Each branch code selects its own adapter instance, so the same request can reach
		// different bank implementations.
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
    	return bankAdapter.drawSend(BankService.getDrawParam(paramMap));
	}
	
    /**
     * 即时扣款结果查询
     * @param paramMap
     */
	public static Map drawReceive(Map paramMap) {
		// Query uses the same draw layout as drawSend, so both send the same keys to the adapter.
		paramMap = BankService.getParameterMap(paramMap);
    	Map result = new HashMap();
    	String branchcode = (String) paramMap.get("in_branchcode");
    	if(branchcode==null){
    		result.put("code", "3001");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
    	return bankAdapter.drawReceive(BankService.getDrawParam(paramMap));
	}
	
	/**
	 * 批量扣款申请，网点号取第一条记录
	 * @param records
	 */	
	@SuppressWarnings("rawtypes")
	public static Map batchDraw(List records) {
		// Every record is converted before the branch check, so a bad amount in any record throws
		// before 3001 can be returned.
		List list = new ArrayList();
		for(int i=0;i<records.size();i++){
			list.add(BankService.getDrawParam(BankService.getParameterMap((Map) records.get(i))));
		}
		Map result = new HashMap();
		// Only the first record's branch code picks the adapter; later records' codes are not
		// checked. An empty list throws IndexOutOfBoundsException here.
		Map inMap = (Map) list.get(0);
    	String branchcode = (String) inMap.get("in_branchcode");
    	if(branchcode==null){
    		result.put("code", "3001");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
		Map paramMap = new HashMap();
		// The adapter gets one map whose in_records holds the converted list, not the records
		// themselves.
		paramMap.put("in_records", list);
    	return bankAdapter.batchDraw(paramMap);
	}
    
    /**
     * 已api格式再组合一次参数
     * @param paramMap
     */
    protected static Map getPayBackParam(Map paramMap) {
    	// Refund fields are copied onto draw-style keys (refundment number, account name, account
    	// code, payment amount), so adapters read refunds through the same names as draws. The
    	// source keys stay in the map through putAll.
    	Map requestMap = new HashMap();
    	requestMap.putAll(paramMap);
    	
    	//4: 申请单业务流水号 
    	requestMap.put("in_appsheetserialno",  paramMap.get("in_refundmentno"));
    	//10:证件类型
    	requestMap.put("in_certificatetype", paramMap.get("in_certificatetype"));
    	//11:证件号码
    	requestMap.put("in_certificateno", paramMap.get("in_certificateno"));
    	//12:客户名称
    	requestMap.put("in_investorname", paramMap.get("in_acctinname"));
    	//12:账号
    	requestMap.put("in_depositacct", paramMap.get("in_acctincode"));
    	//13:退款金额
    	requestMap.put("in_applicationamount", formatMoney((String) paramMap.get("in_paymentamount")));//元
    	//13*:退款金额分 
    	requestMap.put("in_applicationamountCent", changeYuan2Cent((String) paramMap.get("in_paymentamount")));
    	
    	return requestMap;
	}
    
    /**
     * 发送退款申请
     * @param paramMap
     */
	public static Map payBackSend(Map paramMap) {
		// Same prefix, branch check and adapter lookup as drawSend, but the request is rebuilt
		// with getPayBackParam.
		paramMap = BankService.getParameterMap(paramMap);
    	Map result = new HashMap();
    	String branchcode = (String) paramMap.get("in_branchcode");
    	if(branchcode==null){
    		result.put("code", "3001");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
    	return bankAdapter.payBackSend(BankService.getPayBackParam(paramMap));
	}
	
	/**
	 * 退款结果查询
	 * @param paramMap
	 */
	public static Map payBackReceive(Map paramMap) {
		// Query sends the same refund layout as payBackSend.
		paramMap = BankService.getParameterMap(paramMap);
    	Map result = new HashMap();
    	String branchcode = (String) paramMap.get("in_branchcode");
    	if(branchcode==null){
    		result.put("code", "3001");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
    	return bankAdapter.payBackReceive(BankService.getPayBackParam(paramMap));
	}
	
	/**
	 * 批量退款申请，网点号取第一条记录
	 * @param records
	 */	
	@SuppressWarnings("rawtypes")
	public static Map batchPayBack(List records) {
		// Same order as batchDraw: all records are converted first, then the first record's
		// in_branchcode picks the adapter, and an empty list throws.
		List list = new ArrayList();
		for(int i=0;i<records.size();i++){
			list.add(BankService.getPayBackParam(BankService.getParameterMap((Map) records.get(i))));
		}
		Map result = new HashMap();
		Map inMap = (Map) list.get(0);
    	String branchcode = (String) inMap.get("in_branchcode");
    	if(branchcode==null){
    		result.put("code", "3001");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
		Map paramMap = new HashMap();
		paramMap.put("in_records", list);
    	return bankAdapter.batchPayBack(paramMap);
	}
	
	/**
	 * 下载银行每日汇总清算txt文件
	 * @param branchcode
	 * @param paramMap
	 */
	public static Map downLoadSettleFile(String branchcode,Map paramMap) {
		// Here the branch code comes as a separate argument, not from the map; only the date
		// fields are read from the prefixed map.
		paramMap = BankService.getParameterMap(paramMap);
    	Map result = new HashMap();
    	if(branchcode==null){
    		result.put("code", "3001");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		// The adapter is looked up before the dates are checked, so a bad date still goes through
		// getInstance before 3002 is returned.
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
		try {
			// A single in_date takes precedence; only when it is absent must in_startDate and
			// in_endDate both be valid. An in_date that is not a String throws ClassCastException
			// instead of returning 3002.
			if(paramMap.get("in_date")!=null) {
				//日期格式*:YYYYMMDD
				checkDate((String)paramMap.get("in_date"));
			}else {
				//开始日期*:YYYYMMDD
				checkDate((String)paramMap.get("in_startDate"));
				///结束日期*:YYYYMMDD
				checkDate((String)paramMap.get("in_endDate"));
			}
		} catch (ParseException e) {
			// A missing date, a date that does not exist or one with extra characters maps to
			// 3002.
			result.put("code", "3002");
    		result.put("msg", "入参日期格式(YYYYMMDD)格式不正确！");
			return result;
		}
		
		return bankAdapter.downLoadSettleFile(paramMap);
	}
	
	/**
	 * 下载银行每日汇总对账txt文件
	 * @param branchcode
	 * @param paramMap
	 */
	public static Map downLoadAccountFile(String branchcode,Map paramMap) {
		// Same date rules and error codes as downLoadSettleFile, handed on to the adapter's
		// account-file download.
		paramMap = BankService.getParameterMap(paramMap);
    	Map result = new HashMap();
    	if(branchcode==null){
    		result.put("code", "3001");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
		try {
			if(paramMap.get("in_date")!=null) {
				//日期格式*:YYYYMMDD
				checkDate((String)paramMap.get("in_date"));
			}else {
				//开始日期*:YYYYMMDD
				checkDate((String)paramMap.get("in_startDate"));
				///结束日期*:YYYYMMDD
				checkDate((String)paramMap.get("in_endDate"));
			}
		} catch (ParseException e) {
			result.put("code", "3002");
    		result.put("msg", "入参日期格式(YYYYMMDD)格式不正确！");
			return result;
		}
		
		return bankAdapter.downLoadAccountFile(paramMap);
	}
	
	/**
	 * 生成批量退款txt文件
	 * @param branchcode
	 * @param records
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public static Map makePayBackFile(String branchcode,List records) {
    	// File, send and query methods that take branchcode as an argument report a missing one as
    	// 3339, where the map-based calls use 3001.
    	Map result = new HashMap();
    	if(branchcode==null){
    		result.put("code", "3339");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
		Map paramMap = new HashMap();
		// Records go on unprefixed and unformatted, so amounts and key names reach the adapter
		// exactly as the caller built them.
		paramMap.put("in_records", records);
    	return bankAdapter.makePayBackFile(paramMap);
	}
	
	/**
	 * 清算
	 * @param branchcode
	 * @param records
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public static Map makeSettleFile(String branchcode,List records) {
		// Same wrapping as makePayBackFile: records go into in_records as given, and the adapter
		// builds the settle file.
		Map result = new HashMap();
    	if(branchcode==null){
    		result.put("code", "3339");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
		Map paramMap = new HashMap();
		paramMap.put("in_records", records);
    	return bankAdapter.makeSettleFile(paramMap);
	}
	
	/**
	 * 生成定投扣款本地文件
	 * @param branchcode
	 * @param records
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public static Map makeSavePlanFile(String branchcode, List records) {
		// Same wrapping again for the regular-investment draw file; no branch code is read from
		// the records.
		Map result = new HashMap();
    	if(branchcode==null){
    		result.put("code", "3339");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
		Map paramMap = new HashMap();
		paramMap.put("in_records", records);
    	return bankAdapter.makeSavePlanFile(paramMap);
	}
	
	/**
	 * 向银行发送数据
	 * @param branchcode
	 * @param records
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public static Map sendBankData(String branchcode,List records) {
		// Only the null branch code is checked here; an empty or null record list still goes on to
		// the adapter.
		Map result = new HashMap();
    	if(branchcode==null){
    		result.put("code", "3339");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
		Map paramMap = new HashMap();
		paramMap.put("in_records", records);
    	return bankAdapter.sendBankData(paramMap);
	}
	
	/**
	 * 生成大小额组包本地文件，用于传递给银行系统
	 * @param branchcode
	 * @param records
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public static Map makeBankDataFile(String branchcode,List records) {
		// Records are wrapped in in_records without conversion before the adapter builds the data
		// file.
		Map result = new HashMap();
    	if(branchcode==null){
    		result.put("code", "3339");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
		Map paramMap = new HashMap();
		paramMap.put("in_records", records);
    	return bankAdapter.makeBankDataFile(paramMap);
	}
	
	/**
	 * 根据银行名称代码和证书的用途获取证书信息
	 * @param bankName 银行名称
	 * @param certType 证书用途代码
	 * @return 证书信息MAP
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public static Map getCertInfo(String bankName, String certType) {
		// If either argument is null, an empty map goes to the adapter, not a partial one.
		Map paramMap = new HashMap();
		if (bankName != null && certType != null) {
			paramMap.put("bankName", bankName);
			paramMap.put("certType", certType);
		}
		// The adapter key is the fixed string "XXXX", not the bank name, so one adapter serves
		// certificate lookups for every bank.
		BankAdapter bankAdapter = BankAdapter.getInstance("XXXX");
		return bankAdapter.getCertInfo(paramMap);
	}
	
	
	/**
	 * 根据证书ID更新证书的生效时间和到期时间
	 * @param certId 证书ID
	 * @param notBefore 证书生效时间
	 * @param notAfter 到期时间
	 * @return 结果
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public static Map updateSomeCertDate(String certId, String notBefore, String notAfter) {
		Map paramMap = new HashMap();
		// All three values must be present, otherwise the adapter gets an empty map. The end date
		// is stored under the key notArter, which is the key the adapter receives.
		if (certId != null && notBefore != null && notAfter != null) {
			paramMap.put("certId", certId);
			paramMap.put("notBefore", notBefore);
			paramMap.put("notArter", notAfter);
		}
		// Uses the same fixed "XXXX" adapter as getCertInfo.
		BankAdapter bankAdapter = BankAdapter.getInstance("XXXX");
		return bankAdapter.updateSomeCertDate(paramMap);
	}
	
	/**
	 * 批量查询接口
	 * @param branchcode
	 * @param paramMap
	 */
	@SuppressWarnings("rawtypes")
	public static Map batchQuery(String branchcode,Map paramMap) {
		// Unlike the draw and refund calls, the map is not prefixed, so the adapter receives the
		// caller's own key names.
		Map result = new HashMap();
    	if(branchcode==null){
    		result.put("code", "3339");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
    	return bankAdapter.batchQuery(paramMap);
	}
	
	/**
	 * 单笔查询接口
	 * @param branchcode
	 * @param paramMap
	 */
	@SuppressWarnings("rawtypes")
	public static Map SingleQuery(String branchcode,Map paramMap) {
		// A missing branch code returns 3339. The map is passed on unprefixed to the adapter's
		// singleQuery.
		Map result = new HashMap();
    	if(branchcode==null){
    		result.put("code", "3339");
    		result.put("msg", "入参网点号(branchcode)不能为空！");
			return result;
    	}
		BankAdapter bankAdapter = BankAdapter.getInstance(branchcode);//支持多网点配置
    	return bankAdapter.singleQuery(paramMap);
	}
	
}
