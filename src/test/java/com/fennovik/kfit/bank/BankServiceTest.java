/*
 * Runs each BankService call and BankAdapter against the BankCenterStub HTTP server, started once
 * before the class and stopped after it. The server answers with every entry of the map it
 * received plus code 0000, in_method and BANKFLAG, so the tests read back the in_ keys the library
 * added: amounts cut to two decimals and converted to cents, refund fields renamed to draw fields,
 * record lists passed through. Further tests check refusal codes for a missing branch code or a
 * bad date, concurrent date checks, and the codes given when the server breaks mid-answer or is
 * down.
 */
package com.fennovik.kfit.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import bankcenter.BankCenterStub;
import com.fennovik.kfit.bank.common.BankConstants;
import com.fennovik.kfit.bank.common.adapter.BankAdapter;
import com.fennovik.kfit.bank.common.serialize.Serializer;
import com.fennovik.kfit.bank.common.util.HttpPost;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 通过银行中心替身调用 BankService / BankAdapter，每个业务一个测试 */
public class BankServiceTest {
	/**
	 * bankCenterDownAndWrongAnswer stops this server and stores a fresh one here in its finally
	 * block, so tests run after it still reach a center.
	 */
	private static HttpServer bankCenter;

	@BeforeClass
	public static void startBankCenter() throws Exception {
		bankCenter = BankCenterStub.start();
	}

	@AfterClass
	public static void stopBankCenter() {
		bankCenter.stop(0);
	}

	/**
	 * Pairs alternating key and value arguments: map("a", "1") gives {a=1}; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map map(Object... keyValues) {
		Map map = new HashMap();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * The server copies in_method from the request and sets code 0000, so this proves the call
	 * reached it under the expected method name.
	 */
	private static void assertAnswer(String method, Map answer) {
		assertEquals("0000", answer.get("code"));
		assertEquals(method, answer.get("in_method"));
	}

	@Test
	public void drawSend() {
		Map answer = BankService.drawSend(map("branchcode", "0101", "investorname", "张三", "applicationamount", "1,234.5"));
		assertAnswer("drawSend", answer);
		// "1,234.5" loses its comma and gains a second decimal; cents are 1234.50 × 100 = 123450.
		assertEquals("1234.50", answer.get("in_applicationamount"));
		assertEquals("123450", answer.get("in_applicationamountCent"));
		assertEquals("张三", answer.get("in_investorname"));
		// BANKFLAG is the name the server's table holds for branch 0101.
		assertEquals("中国工商银行", answer.get("BANKFLAG"));
	}

	@Test
	public void drawReceive() {
		Map answer = BankService.drawReceive(map("branchcode", "0101", "appsheetserialno", "A1", "applicationamount", "8"));
		assertAnswer("drawReceive", answer);
		assertEquals("A1", answer.get("in_appsheetserialno"));
		assertEquals("800", answer.get("in_applicationamountCent"));
	}

	@Test
	public void batchDraw() {
		Map answer = BankService.batchDraw(Arrays.asList(map("branchcode", "0101", "applicationamount", "1"),
				map("branchcode", "0102", "applicationamount", "2.5")));
		assertAnswer("batchDraw", answer);
		List records = (List) answer.get("in_records");
		assertEquals(2, records.size());
		// The second record, 2.5 yuan, becomes 250 cents and keeps its own branch 0102, so each
		// record is converted separately.
		assertEquals("250", ((Map) records.get(1)).get("in_applicationamountCent"));
		assertEquals("0102", ((Map) records.get(1)).get("in_branchcode"));
	}

	private static Map refund(String branchcode, String no) {
		return map("branchcode", branchcode, "refundmentno", no, "acctinname", "李四", "acctincode", "6222", "paymentamount", "1,000.1");
	}

	/**
	 * Refund keys come back under draw names: refundmentno as in_appsheetserialno, acctinname as
	 * in_investorname, acctincode as in_depositacct, and "1,000.1" becomes 1000.10 and 100010
	 * cents.
	 */
	private static void assertRefund(String no, Map record) {
		assertEquals(no, record.get("in_appsheetserialno"));
		assertEquals("李四", record.get("in_investorname"));
		assertEquals("6222", record.get("in_depositacct"));
		assertEquals("1000.10", record.get("in_applicationamount"));
		assertEquals("100010", record.get("in_applicationamountCent"));
	}

	@Test
	public void payBackSend() {
		Map answer = BankService.payBackSend(refund("0101", "R1"));
		assertAnswer("payBackSend", answer);
		assertRefund("R1", answer);
	}

	@Test
	public void payBackReceive() {
		Map answer = BankService.payBackReceive(refund("0101", "R2"));
		assertAnswer("payBackReceive", answer);
		assertRefund("R2", answer);
	}

	@Test
	public void batchPayBack() {
		Map answer = BankService.batchPayBack(Arrays.asList(refund("0101", "R3"), refund("0101", "R4")));
		assertAnswer("batchPayBack", answer);
		List records = (List) answer.get("in_records");
		assertEquals(2, records.size());
		assertRefund("R4", (Map) records.get(1));
	}

	@Test
	public void downLoadSettleFile() {
		// Both a single date and a startDate/endDate range are accepted, each echoed with an in_
		// prefix.
		Map answer = BankService.downLoadSettleFile("0101", map("date", "20261212"));
		assertAnswer("downLoadSettleFile", answer);
		assertEquals("20261212", answer.get("in_date"));
		answer = BankService.downLoadSettleFile("0101", map("startDate", "20261201", "endDate", "20261212"));
		assertAnswer("downLoadSettleFile", answer);
		assertEquals("20261201", answer.get("in_startDate"));
		assertEquals("20261212", answer.get("in_endDate"));
	}

	@Test
	public void downLoadAccountFile() {
		Map answer = BankService.downLoadAccountFile("0101", map("startDate", "20261201", "endDate", "20261212"));
		assertAnswer("downLoadAccountFile", answer);
		assertEquals("20261212", answer.get("in_endDate"));
	}

	@Test
	public void fileAndDataCalls() {
		List records = Arrays.asList(map("fundcode", "F1"), map("fundcode", "F2"));
		Map[] answers = { BankService.makePayBackFile("0101", records), BankService.makeSettleFile("0101", records),
				BankService.makeSavePlanFile("0101", records), BankService.sendBankData("0101", records),
				BankService.makeBankDataFile("0101", records) };
		String[] methods = { "makePayBackFile", "makeSettleFile", "makeSavePlanFile", "sendBankData", "makeBankDataFile" };
		for (int i = 0; i < methods.length; i++) {
			assertAnswer(methods[i], answers[i]);
			// These calls pass the record list on as is; List.equals compares element by element.
			assertEquals(records, answers[i].get("in_records"));
		}
	}

	@Test
	public void certificates() {
		Map answer = BankService.getCertInfo("工商银行", "01");
		assertAnswer("getCertInfo", answer);
		assertEquals("工商银行", answer.get("bankName"));
		assertEquals("01", answer.get("certType"));
		answer = BankService.updateSomeCertDate("C1", "20260101", "20271231");
		assertAnswer("updateSomeCertDate", answer);
		assertEquals("C1", answer.get("certId"));
		// The third argument comes back under notArter.
		assertEquals("20271231", answer.get("notArter"));
	}

	@Test
	public void queries() {
		assertAnswer("batchQuery", BankService.batchQuery("0101", map("date", "20261212")));
		assertAnswer("singleQuery", BankService.SingleQuery("0101", map("appsheetserialno", "A1")));
	}

	@Test
	public void adapterCallsAndBankName() {
		BankAdapter adapter = BankAdapter.getInstance("0102");
		Map answer = adapter.open4Bank(map("fundcode", "F1"));
		assertAnswer("open4Bank", answer);
		// open4Bank returns fundcode at top level, with no in_ prefix.
		assertEquals("F1", answer.get("fundcode"));
		assertEquals("中国农业银行", adapter.getBankName());
		assertAnswer("querySign", adapter.request("querySign", map()));
		assertEquals("中国银行", BankAdapter.getInstance("0103").getBankName());
	}

	@Test
	public void moneyFormats() {
		// Commas are dropped and the third decimal is cut: 1,234,567.891 gives 1234567.89.
		assertEquals("1234567.89", BankService.formatMoney("1,234,567.891"));
		assertEquals("0.00", BankService.formatMoney(null));
		assertEquals("0", BankService.changeYuan2Cent(null));
		// 0.29 × 100 in double is 28.999999999999996, so "29" shows the cent conversion does not
		// simply truncate a double product.
		assertEquals("29", BankService.changeYuan2Cent("0.29"));
	}

	@Test
	public void missingBranchCode() {
		Map noBranch = map("applicationamount", "1");
		// Only the first record lacks branchcode, so a batch must refuse on any record, not just a
		// later one.
		List firstWithout = Arrays.asList(noBranch, map("branchcode", "0101", "applicationamount", "1"));
		Map[] refused3001 = { BankService.drawSend(noBranch), BankService.drawReceive(noBranch),
				BankService.payBackSend(noBranch), BankService.payBackReceive(noBranch),
				BankService.batchDraw(firstWithout), BankService.batchPayBack(firstWithout),
				BankService.downLoadSettleFile(null, map("date", "20261212")),
				BankService.downLoadAccountFile(null, map("date", "20261212")) };
		for (Map answer : refused3001) {
			assertEquals("3001", answer.get("code"));
		}
		List records = Arrays.asList(noBranch);
		// File, data and query calls with a null branch refuse with 3339 rather than 3001.
		Map[] refused3339 = { BankService.makePayBackFile(null, records), BankService.makeSettleFile(null, records),
				BankService.makeSavePlanFile(null, records), BankService.sendBankData(null, records),
				BankService.makeBankDataFile(null, records), BankService.batchQuery(null, noBranch),
				BankService.SingleQuery(null, noBranch) };
		for (Map answer : refused3339) {
			assertEquals("3339", answer.get("code"));
		}
	}

	@Test
	public void dates() throws Exception {
		// A date not in yyyyMMdd digits, or either bad end of a range, gives 3002.
		assertEquals("3002", BankService.downLoadSettleFile("0101", map("date", "2026年12月")).get("code"));
		assertEquals("3002", BankService.downLoadSettleFile("0101", map("startDate", "20261201", "endDate", "x")).get("code"));
		assertEquals("3002", BankService.downLoadAccountFile("0101", map("startDate", "x", "endDate", "20261212")).get("code"));
		// With date present the bad startDate is ignored and the call succeeds, so date takes
		// precedence over the range.
		assertAnswer("downLoadAccountFile", BankService.downLoadAccountFile("0101", map("date", "20261212", "startDate", "x")));
		// 多个线程同时校验日期
		List wrong = Collections.synchronizedList(new ArrayList());
		// Four threads each check 2000 bad ranges at once; any answer other than 3002, or any
		// exception, is collected, so date checking must give the same result when run
		// concurrently.
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 2000; i++) {
					try {
						Map answer = BankService.downLoadSettleFile("0101", map("startDate", "20261201", "endDate", "2026x212"));
						if (!"3002".equals(answer.get("code"))) wrong.add(answer);
					} catch (RuntimeException e) {
						wrong.add(e);
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// Comparing with "[]" makes a failure print the collected answers and exceptions.
		assertEquals("[]", wrong.toString());
	}

	@Test
	public void certInfoWithNullSendsEmptyMap() {
		Map answer = BankService.getCertInfo(null, "01");
		assertAnswer("getCertInfo", answer);
		// certType was passed, yet is absent because a null bank name sends an empty map.
		assertFalse(answer.containsKey("certType"));
	}

	/**
	 * The 20 second limit turns a post that waits forever on a broken connection into a failure.
	 */
	@Test(timeout = 20000)
	public void bankCenterDownAndWrongAnswer() throws Exception {
		// For getBankName the server answers a bare string, not a map, and request reports that as
		// 0002.
		assertEquals("0002", BankAdapter.getInstance("0101").request("getBankName", map()).get("code"));
		Map draw = map("branchcode", "0101", "applicationamount", "1");
		URI uri = URI.create(BankConstants.getInstance().getProperty("BANK_CENTER_URL"));
		String path = uri.getPath();
		try {
			// 应答正文中途断开：每次都返回null，之后的调用不会一直等待连接（经127.0.0.1，不占用其他测试的连接）
			bankCenter.removeContext(path);
			bankCenter.createContext(path, exchange -> {
				// One byte of body is sent, then the handler throws, so the client sees the answer
				// cut off mid-body.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(1);
				exchange.getResponseBody().flush();
				throw new IOException("应答中断");
			});
			HttpPost httpPost = HttpPost.getInstance("http://127.0.0.1:" + uri.getPort() + path);
			for (int i = 0; i < 3; i++) {
				assertNull(httpPost.post(map("in_method", "drawSend")));
			}
			// 应答标为UTF-8时仍按原样的字节读回
			byte[] answer = Serializer.serialize(map("code", "0000")).getBytes("ISO8859-1");
			bankCenter.removeContext(path);
			bankCenter.createContext(path, exchange -> {
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				// The exact length lets the client read the whole serialized map before the
				// exchange closes.
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			});
			assertEquals("0000", BankService.drawSend(draw).get("code"));
			bankCenter.stop(0);
			// With the server stopped, drawSend answers 0001 for the failed connection.
			assertEquals("0001", BankService.drawSend(draw).get("code"));
		} finally {
			// Stopping again is harmless if already stopped; the fresh server restores the normal
			// handler for the remaining tests.
			bankCenter.stop(0);
			bankCenter = BankCenterStub.start();
		}
	}
}
