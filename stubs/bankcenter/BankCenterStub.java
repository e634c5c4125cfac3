package bankcenter;

import com.fennovik.kfit.bank.common.BankConstants;
import com.fennovik.kfit.bank.common.serialize.Serializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 银行中心替身（stand-in）：不是真正的银行中心，只用于试用和测试本库。
 * 在 bank.properties 的 BANK_CENTER_URL 端口和路径上监听，读取 BankAdapter 提交的
 * in_branchcode、in_method、in_objectStr；getBankName 返回该网点的银行名称，
 * 其他方法返回 code=0000、msg、BANKFLAG、in_method 以及收到的全部字段。
 */
public class BankCenterStub {
	private static final Map BANKS = new HashMap();
	static {
		BANKS.put("0101", "中国工商银行");
		BANKS.put("0102", "中国农业银行");
		BANKS.put("0103", "中国银行");
		BANKS.put("0104", "中国建设银行");
	}

	public static HttpServer start() throws IOException {
		URI uri = URI.create(BankConstants.getInstance().getProperty("BANK_CENTER_URL"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
		server.createContext(uri.getPath(), BankCenterStub::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map form = new HashMap();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
			}
		}
		String method = (String) form.get("in_method");
		String bankName = (String) BANKS.getOrDefault(form.get("in_branchcode"), "未知银行");
		Object answer = bankName;
		if (!"getBankName".equals(method)) {
			Map result = new HashMap();
			Object received = Serializer.deSerialize((String) form.get("in_objectStr"));
			if (received instanceof Map) {
				result.putAll((Map) received);
			}
			result.put("code", "0000");
			result.put("msg", "银行中心替身已受理" + method);
			result.put("BANKFLAG", bankName);
			result.put("in_method", method);
			answer = result;
		}
		byte[] bytes = Serializer.serialize(answer).getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("银行中心替身已启动: " + BankConstants.getInstance().getProperty("BANK_CENTER_URL"));
	}
}
