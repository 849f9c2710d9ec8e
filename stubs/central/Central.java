// Stands in for the dispatch central that commands the cars (a server that can't be had here).
// It listens on UDP 50006 (loopback), prints every packet the car sends with its command's name and
// fields, learns the car's address and id from them and sends the car (UDP 50004) what its user types,
// in the framing the car's LthProtocol reads: car id (4 bytes), command, length (2 bytes), data.
// Run with: java stubs/central/Central.java      (then type "help")

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

public class Central {
	static final int PORT = 50006, CAR_PORT = 50004, CONFIG_PORT = 51006;
	static final Map<String, Integer> CODES = new LinkedHashMap<>();
	static final Map<Integer, String> FIELDS = new LinkedHashMap<>();
	static final String POS = "lat:p lon:p";
	static final String HELP = String.join("\n",
			"cfg <carro> [ip] [empresa] [pacote]   datagrama de configuração para a porta 51006 (ip 127.0.0.1, empresa 1)",
			"car <id>                              id do carro (aprendido dos pacotes do carro)",
			"login ack | login nack | login reason <1-5>",
			"ack <comando> | nack <comando>        ex.: ack wake_up, ack send_ac, ack 0x24",
			"status free|busy|offline              ACK de WAKE_UP, BUSY_CMD ou SLEEP",
			"cadack <ponto> | pointack <carros>",
			"run <corrida> <tipo> <pagamento> <cliente>|<endereço>|<dados adicionais>",
			"run2 <corrida> <tipo> <pagamento> campo=valor|campo=valor...  campos: client street number neighbor compl",
			"                                      city origin lat long phone data enterprise",
			"abort <corrida>",
			"msg <id> <texto> | umsg <id> <texto>  mensagem confirmada / não confirmada",
			"pend <zona>=<nome>|<zona>=<nome>...   pendências (pend sozinho: nenhuma)",
			"client <id> <texto> | clientack [id]  mensagem do cliente / ACK da mensagem ao cliente",
			"speedconfig <usuário> <senha> <id> | speedclear",
			"config <LocType> <WhenToLoc> <MaxLocDistance> <MaxDeregDistance> <MaxLocTime> <TimeToBoard> <TimeToArrive> <TimeToShowPhone>",
			"reqloc | reqstatus | reqcaddef | cancelpanic | forceclose",
			"raw <comando> [bytes em hexa]",
			"quit");

	static DatagramSocket socket;
	static volatile InetAddress car = InetAddress.getLoopbackAddress();
	static volatile long carId = -1;

	public static void main(String[] args) throws Exception {
		String[] names = {"NACK:FF", "RUN_NACK:06", "RUN_ACK:05", "SEND_RUN:04", "SEND_AC:0B", "SEND_AE:0C", "SLEEP:10", "WAKE_UP:0F",
				"CAR_CHK:0E", "POINT_CHK:0D", "REQ_LOC:12", "QUIT_CAD:09", "REQ_CAD:08", "CANT_ACCEPT:43", "CANT_ACCEPT_ACK:44",
				"CAD_ACK:14", "BUSY_CMD:19", "CAR_ACK:16", "POINT_ACK:15", "LOC_REP:07", "LOGIN:31", "LOGOUT:50", "LOGIN_NACK:32",
				"STATUS_ACK:30", "ACK:7F", "CANCEL_SPEED_PANIC:9A", "LOC_REPLY:13", "PENDENCY:2A", "REQ_PENDENCY:2B", "PENDENCY_ACK:2C",
				"REQ_CAD_DEF:0A", "CAD_DEF_REP:18", "CONFIG:26", "CONFIG_ACK:2D", "REQ_STATUS:2E", "REP_STATUS:2F", "ABORT_ACK:1D",
				"RUN_ABORT:1E", "CODE_MSG:24", "DATA_MSG:60", "CLIENT_MSG:61", "CLIENT_MSG_ACK:62", "SPEED_CONFIG:63",
				"SPEED_CONFIG_CLEAR:64", "SPEED_STATUS_REPORT:65", "FORCE_CLOSE_SPEED:66", "SEND_RUN_V2:68", "MSG:AA", "MSG_ACK:AF",
				"SPEED_PANIC:99", "UNCONF_MSG:BA"};
		for (String n : names)
			CODES.put(n.split(":")[0], Integer.parseInt(n.split(":")[1], 16));
		// what each packet from the car carries (n: bytes of a number, p: a position, s: text)
		for (String c : new String[] {"LOGOUT", "SLEEP", "WAKE_UP", "BUSY_CMD", "REQ_CAD", "LOC_REPLY", "SPEED_PANIC", "REP_STATUS"})
			FIELDS.put(CODES.get(c), POS);
		FIELDS.put(CODES.get("LOGIN"), "user:4 pass:4 app:s");
		FIELDS.put(CODES.get("RUN_ACK"), "run:4");
		FIELDS.put(CODES.get("RUN_NACK"), "run:4 type:1");
		FIELDS.put(CODES.get("CANT_ACCEPT"), "run:4 reason:1");
		FIELDS.put(CODES.get("CAD_DEF_REP"), "point:2");
		FIELDS.put(CODES.get("SEND_AC"), "run:4 " + POS);
		FIELDS.put(CODES.get("SEND_AE"), "run:4 " + POS + " km_init:4 km_end:4 voucher_nbr:4 voucher_value:4 voucher_obs:4");
		FIELDS.put(CODES.get("POINT_CHK"), "point:2 " + POS);
		FIELDS.put(CODES.get("ABORT_ACK"), "run:4 " + POS);
		FIELDS.put(CODES.get("RUN_ABORT"), "run:4 " + POS);
		FIELDS.put(CODES.get("CODE_MSG"), "run:4 code:2 add_data:4 " + POS);
		FIELDS.put(CODES.get("DATA_MSG"), "run:4 text:s " + POS);
		FIELDS.put(CODES.get("SPEED_STATUS_REPORT"), "logged:1 status:1 run_status:1 run:4 point:2 " + POS + " user:4 app:s");
		FIELDS.put(CODES.get("QUIT_CAD"), POS + " reason:1");
		FIELDS.put(CODES.get("MSG_ACK"), "msg:4");
		FIELDS.put(CODES.get("CLIENT_MSG"), "run:4 text:s");
		FIELDS.put(CODES.get("CLIENT_MSG_ACK"), "id:4");

		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		Thread listener = new Thread(Central::listen);
		listener.setDaemon(true);
		listener.start();
		System.out.println("central ouvindo em " + socket.getLocalSocketAddress() + " (help para os comandos)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			if (line.trim().isEmpty())
				continue;
			try {
				command(line.trim().split("\\s+", 2));
			} catch (Exception e) {
				System.out.println("erro: " + e.getMessage() + " (help para os comandos)");
			}
		}
		socket.close();
	}

	/** Prints each packet from the car and learns where the car is and its id. */
	static void listen() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (Exception e) {
				return;
			}
			if (p.getLength() < 7) {
				System.out.println("<- pacote curto de " + p.getAddress() + " (" + p.getLength() + " bytes)");
				continue;
			}
			long id = number(buf, 0, 4);
			if (id != carId || !p.getAddress().equals(car))
				System.out.println("carro " + id + " em " + p.getAddress().getHostAddress());
			carId = id;
			car = p.getAddress();
			int cmd = buf[4] & 0xFF;
			StringBuilder out = new StringBuilder("<- " + name(cmd) + " (carro " + id + ", len " + number(buf, 5, 2) + ")");
			String[] fields = FIELDS.getOrDefault(cmd, "data:s").split(" ");
			int at = 7, end = p.getLength();
			for (int f = 0; f < fields.length && at < end; f++) {
				String[] k = fields[f].split(":");
				int size = k[1].equals("p") ? 4 : k[1].equals("s") ? end - at - rest(fields, f + 1) : Integer.parseInt(k[1]);
				size = Math.max(0, Math.min(size, end - at));
				if (k[1].equals("s"))
					out.append(" ").append(k[0]).append("=\"").append(new String(buf, at, size, StandardCharsets.ISO_8859_1).trim()).append("\"");
				else if (k[1].equals("p"))
					out.append(String.format(" %s=%.6f", k[0], (int) number(buf, at, 4) * (k[0].equals("lat") ? -90.0 : 180.0) / 2147483648.0 + 0.0));
				else
					out.append(" ").append(k[0]).append("=").append(number(buf, at, size));
				at += size;
			}
			System.out.println(out);
		}
	}

	/** Bytes the fixed fields after field f take. */
	static int rest(String[] fields, int f) {
		int n = 0;
		for (; f < fields.length; f++) {
			String k = fields[f].split(":")[1];
			n += k.equals("p") ? 4 : k.equals("s") ? 0 : Integer.parseInt(k);
		}
		return n;
	}

	static long number(byte[] b, int at, int size) {
		long v = 0;
		for (int i = 0; i < size; i++)
			v = (v << 8) + (b[at + i] & 0xFF);
		return v;
	}

	static String name(int cmd) {
		for (Map.Entry<String, Integer> e : CODES.entrySet())
			if (e.getValue() == cmd)
				return e.getKey();
		return String.format("0x%02X", cmd);
	}

	static int code(String s) {
		Integer c = CODES.get(s.toUpperCase());
		return c != null ? c : Integer.decode(s);
	}

	static void command(String[] w) throws Exception {
		String a = w.length > 1 ? w[1] : "";
		String[] p = a.split("\\s+");
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		switch (w[0]) {
		case "help":
			System.out.println(HELP);
			return;
		case "car":
			carId = Long.parseLong(a);
			return;
		case "cfg":
			String text = (p.length > 1 ? p[1] : "127.0.0.1") + "\r\n" + PORT + "\r\n" + Long.parseLong(p[0]) + "\r\n" + (p.length > 2 ? p[2] : "1")
					+ "\r\n" + (p.length > 3 ? p[3] : "com.alterix.speed.rtprincesa") + "\r\n";
			byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
			socket.send(new DatagramPacket(t, t.length, car, CONFIG_PORT));
			System.out.println("-> configuração para " + car.getHostAddress() + ":" + CONFIG_PORT + ": " + text.replace("\r\n", " | "));
			return;
		case "login":
			if (p[0].equals("ack") || p[0].equals("nack")) {
				send(p[0].equals("ack") ? "ACK" : "NACK", new byte[] {(byte) code("LOGIN")});
			} else {
				send("LOGIN_NACK", new byte[] {(byte) Integer.parseInt(p[p.length - 1])});
			}
			return;
		case "ack":
		case "nack":
			send(w[0].toUpperCase(), new byte[] {(byte) code(p[0])});
			return;
		case "status":
			send("ACK", new byte[] {(byte) code(p[0].equals("free") ? "WAKE_UP" : p[0].equals("busy") ? "BUSY_CMD" : "SLEEP")});
			return;
		case "cadack":
		case "pointack":
			put(d, Long.parseLong(p[0]), 2);
			send(w[0].equals("cadack") ? "CAD_ACK" : "POINT_ACK", d.toByteArray());
			return;
		case "run":
		case "run2":
			String[] r = a.split("\\s+", 4);
			put(d, Long.parseLong(r[0]), 4);
			LocalDateTime now = LocalDateTime.now();
			for (int v : new int[] {now.getHour(), now.getMinute(), now.getDayOfMonth(), now.getMonthValue(), now.getYear() - 2000})
				d.write(v);
			text(d, String.format("%-7.7s%-9.9s", r[1], r[2]));
			if (w[0].equals("run")) {
				text(d, r[3] + "|");
				send("SEND_RUN", d.toByteArray());
				return;
			}
			put(d, 0, 2); // two bytes the car skips before the tagged fields
			String[] tags = {"client", "street", "number", "neighbor", "compl", "city", "origin", "lat", "long", "phone", "data", "enterprise"};
			for (String field : r[3].split("\\|")) {
				String[] kv = field.split("=", 2);
				int tag = java.util.Arrays.asList(tags).indexOf(kv[0].trim()) + 1;
				if (tag == 0)
					throw new IllegalArgumentException("campo desconhecido: " + kv[0]);
				byte[] v = kv[1].getBytes(StandardCharsets.ISO_8859_1);
				d.write(tag);
				put(d, v.length, 2);
				d.write(v);
			}
			send("SEND_RUN_V2", d.toByteArray());
			return;
		case "abort":
			put(d, Long.parseLong(p[0]), 4);
			send("RUN_ABORT", d.toByteArray());
			return;
		case "msg":
		case "umsg":
			String[] m = a.split("\\s+", 2);
			put(d, Long.parseLong(m[0]), 4);
			put(d, 0, 5); // five bytes the car skips before the text
			text(d, m.length > 1 ? m[1] : "");
			send(w[0].equals("msg") ? "MSG" : "UNCONF_MSG", d.toByteArray());
			return;
		case "pend":
			String[] items = a.isEmpty() ? new String[0] : a.split("\\|");
			d.write(items.length);
			for (String item : items) {
				String[] zn = item.split("=", 2);
				put(d, Long.parseLong(zn[0].trim()), 2);
				text(d, zn[1].trim() + "|");
			}
			send("PENDENCY", d.toByteArray());
			return;
		case "client":
			String[] c = a.split("\\s+", 2);
			put(d, Long.parseLong(c[0]), 4);
			text(d, c.length > 1 ? c[1] : "");
			send("CLIENT_MSG", d.toByteArray());
			return;
		case "clientack":
			if (!a.isEmpty())
				put(d, Long.parseLong(p[0]), 4);
			send("CLIENT_MSG_ACK", d.toByteArray());
			return;
		case "speedconfig":
			text(d, p[0] + "\r\n" + p[1] + "\r\n" + p[2]);
			send("SPEED_CONFIG", d.toByteArray());
			return;
		case "config":
			int[] sizes = {1, 1, 2, 2, 2, 1, 1, 1};
			for (int i = 0; i < sizes.length; i++)
				put(d, Long.parseLong(p[i]), sizes[i]);
			send("CONFIG", d.toByteArray());
			return;
		case "raw":
			for (int i = 1; i < p.length; i++)
				d.write(Integer.parseInt(p[i], 16));
			send(name(code(p[0])), d.toByteArray());
			return;
		}
		Map<String, String> plain = Map.of("speedclear", "SPEED_CONFIG_CLEAR", "reqloc", "REQ_LOC", "reqstatus", "REQ_STATUS", "reqcaddef",
				"REQ_CAD_DEF", "cancelpanic", "CANCEL_SPEED_PANIC", "forceclose", "FORCE_CLOSE_SPEED");
		if (!plain.containsKey(w[0]))
			throw new IllegalArgumentException("comando desconhecido: " + w[0]);
		send(plain.get(w[0]), new byte[0]);
	}

	static void put(ByteArrayOutputStream d, long v, int size) {
		for (int i = size - 1; i >= 0; i--)
			d.write((int) (v >> (8 * i)));
	}

	static void text(ByteArrayOutputStream d, String s) {
		d.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Sends one packet to the car: car id, command, length, data. */
	static void send(String cmd, byte[] data) throws Exception {
		if (carId < 0)
			throw new IllegalStateException("carro ainda desconhecido: espere um pacote do carro ou use car <id>");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		put(b, carId, 4);
		b.write(code(cmd));
		put(b, data.length, 2);
		b.writeBytes(data);
		socket.send(new DatagramPacket(b.toByteArray(), b.size(), car, CAR_PORT));
		StringBuilder hex = new StringBuilder();
		for (byte x : data)
			hex.append(String.format(" %02X", x));
		System.out.println("-> " + cmd + " para o carro " + carId + " em " + car.getHostAddress() + ":" + CAR_PORT + " [" + hex.toString().trim() + "]");
	}
}
