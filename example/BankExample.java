/*
 * Calls BankService against a bank center that must already be listening: one draw, a batch refund
 * of two records built in a loop, and a draw without branchcode, printing each answer map.
 */
import com.fennovik.kfit.bank.BankService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 调用示例：即时扣款、两笔批量退款、一笔缺少网点号被拒绝的扣款（需先启动银行中心替身）
 */
public class BankExample {
	public static void main(String[] args) {
		Map draw = new HashMap();
		draw.put("branchcode", "0101");
		draw.put("appsheetserialno", "20261212000001");
		draw.put("investorname", "张三");
		draw.put("applicationamount", "1,234.5");
		System.out.println("drawSend: " + BankService.drawSend(draw));

		List records = new ArrayList();
		for (int i = 1; i <= 2; i++) {
			Map record = new HashMap();
			record.put("branchcode", "0101");
			record.put("refundmentno", "R00" + i);
			record.put("acctinname", "李四");
			record.put("acctincode", "62220000000" + i);
			// Gives amounts "100.5" and "200.5" for the two records.
			record.put("paymentamount", i + "00.5");
			records.add(record);
		}
		System.out.println("batchPayBack: " + BankService.batchPayBack(records));

		Map refused = new HashMap();
		refused.put("applicationamount", "10");
		// Without branchcode the answer carries code 3001, as the tests expect, instead of a
		// result from the center.
		System.out.println("drawSend without branchcode: " + BankService.drawSend(refused));
	}
}
