// Stand-in for a taxi company's SOAP 1.1 dispatch service, which commands taxis and is not rebuilt
// here: a small HTTP server on this machine that answers the app's nine calls from its own state
// and a plain data file (companies, status labels, drivers, open jobs), with a dispatcher's two
// acts, offering a job to a driver and cancelling a driver's job.
// Run on its own: java stubs/dispatch/DispatchStandIn.java [PORT] [DATA FILE]
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DispatchStandIn {
	public static final String DEFAULT_DATA = "stubs/dispatch/dispatch-data.txt";
	static final String NAMESPACE = "http://tempuri.org/";
	// Driver status codes (the app's Utils.Status) and job status codes (its Utils.JobStatus).
	public static final int ACTIVE = 1, INACTIVE = 2, ASSIGNED = 5, BUSY = 7, POSITIVE = 8, ACCEPTED = 9;
	static final int JOB_FINISH = 1, JOB_BUSY = 4, JOB_ACCEPT = 5, JOB_POSITIVE = 6;
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

	public static class Job {
		public String address1, addressName, comments, customerType, telephone1;
		public LocalDateTime created, ended;
		/** Completed, Negative or Cancelled once the job has ended. */
		public String how;
	}

	public static class Driver {
		public final int id;
		final String username, password;
		public boolean loggedIn;
		public int status = INACTIVE;
		public String latitude, longitude;
		public Job job;
		public final List<Job> ended = new ArrayList<>();

		Driver(int id, String username, String password) {
			this.id = id;
			this.username = username;
			this.password = password;
		}
	}

	private final List<String> companies = new ArrayList<>();
	private final Map<String, String> labels = new LinkedHashMap<>();
	private final Map<Integer, Driver> drivers = new HashMap<>();
	private final Deque<Job> openJobs = new ArrayDeque<>();
	/** Active drivers in the order they became active. */
	private final List<Driver> queue = new ArrayList<>();
	private final HttpServer server;

	/**
	 * Data file lines: "company NAME", "label Active|Busy|Problems|Recess TEXT", "driver ID USERNAME
	 * PASSWORD", "job ADDRESS1|ADDRESS NAME|COMMENTS|CUSTOMER TYPE|TELEPHONE"; # starts a comment.
	 */
	public DispatchStandIn(int port, Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] words = line.trim().split("\\s+", 2);
			if (words.length < 2 || words[0].startsWith("#"))
				continue;
			if (words[0].equals("company")) {
				companies.add(words[1]);
			} else if (words[0].equals("label")) {
				String[] label = words[1].split("\\s+", 2);
				labels.put(label[0], label[1]);
			} else if (words[0].equals("driver")) {
				String[] driver = words[1].split("\\s+");
				drivers.put(Integer.parseInt(driver[0]), new Driver(Integer.parseInt(driver[0]), driver[1], driver[2]));
			} else if (words[0].equals("job")) {
				openJobs.add(job(words[1].split("\\|", -1)));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		DispatchStandIn standIn = new DispatchStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
		System.out.println("Dispatch stand-in at " + standIn.url());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The WebServiceURL that the company list gives: this server's own loopback address. */
	public String url() {
		return "http://127.0.0.1:" + port() + "/webService/DispatchWebService.asmx";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Driver driver(int id) {
		return drivers.get(id);
	}

	/** The dispatcher offers a job to a driver, who is then ASSIGNED; null takes the next open job. */
	public synchronized boolean offer(int driverId, String... details) {
		Driver driver = drivers.get(driverId);
		Job job = details.length > 0 ? job(details) : openJobs.poll();
		if (driver == null || job == null || driver.job != null)
			return false;
		driver.job = job;
		setStatus(driver, ASSIGNED);
		return true;
	}

	/** The dispatcher cancels a driver's job: the driver is ACTIVE again and the job Cancelled. */
	public synchronized boolean cancel(int driverId) {
		Driver driver = drivers.get(driverId);
		if (driver == null || driver.job == null)
			return false;
		end(driver, "Cancelled", ACTIVE);
		return true;
	}

	private static Job job(String[] details) {
		Job job = new Job();
		job.address1 = details[0];
		job.addressName = details.length > 1 ? details[1] : "";
		job.comments = details.length > 2 ? details[2] : "";
		job.customerType = details.length > 3 ? details[3] : "";
		job.telephone1 = details.length > 4 ? details[4] : "";
		job.created = LocalDateTime.now();
		return job;
	}

	private void setStatus(Driver driver, int status) {
		driver.status = status;
		queue.remove(driver);
		if (status == ACTIVE && driver.loggedIn)
			queue.add(driver);
	}

	private void end(Driver driver, String how, int status) {
		driver.job.how = how;
		driver.job.ended = LocalDateTime.now();
		driver.ended.add(driver.job);
		driver.job = null;
		setStatus(driver, status);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		int code = 200;
		try {
			if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().startsWith("/dispatcher/")) {
				answer = dispatcher(exchange.getRequestURI().getPath().substring(12), exchange.getRequestURI().getRawQuery());
			} else {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element call = firstElement(factory.newDocumentBuilder().parse(exchange.getRequestBody())
						.getElementsByTagNameNS("*", "Body").item(0));
				String method = call.getLocalName();
				Map<String, String> params = new HashMap<>();
				for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element)
						params.put(n.getLocalName(), n.getTextContent());
				answer = envelope(method, "<" + method + "Result>" + escape(answer(method, params)) + "</" + method + "Result>");
			}
		} catch (Exception e) {
			code = 500;
			answer = envelope(null, "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soap:Fault>");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** GET /dispatcher/offer?driver=ID[&job=ADDRESS1|NAME|COMMENTS|TYPE|TELEPHONE], /dispatcher/cancel?driver=ID */
	private String dispatcher(String act, String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		int driver = Integer.parseInt(params.get("driver"));
		boolean done = act.equals("offer")
				? offer(driver, params.containsKey("job") ? params.get("job").split("\\|", -1) : new String[0])
				: act.equals("cancel") && cancel(driver);
		return done ? "OK\n" : "Refused\n";
	}

	private synchronized String answer(String method, Map<String, String> p) {
		Driver driver = p.containsKey("intDriver") ? drivers.get(Integer.parseInt(p.get("intDriver").trim())) : null;
		if (method.equals("GetCompanyList")) {
			StringBuilder rows = new StringBuilder();
			for (String company : companies)
				rows.append(row(tag("companyName", company) + tag("WebServiceURL", url())));
			return table(rows.toString());
		}
		if (method.equals("Login")) {
			for (Driver d : drivers.values()) {
				if (d.username.equals(p.get("username")) && d.password.equals(p.get("password"))) {
					d.loggedIn = true;
					setStatus(d, ACTIVE);
					return table(row(tag("intDriver", "" + d.id)));
				}
			}
			return table(row(tag("intDriver", "0")));
		}
		if (method.equals("GetDriverStatusCodes")) {
			StringBuilder row = new StringBuilder();
			for (Map.Entry<String, String> label : labels.entrySet())
				row.append(tag(label.getKey(), label.getValue()));
			return table(row(row.toString()));
		}
		if (driver == null)
			throw new IllegalArgumentException("No driver " + p.get("intDriver"));
		switch (method) {
		case "AutoUpdate":
			driver.latitude = p.get("latitude");
			driver.longitude = p.get("longitude");
			long completed = driver.ended.stream()
					.filter(j -> j.how.equals("Completed") && j.ended.toLocalDate().equals(LocalDateTime.now().toLocalDate()))
					.count();
			return table(row(tag("fkDriverStatus", "" + driver.status) + tag("queuePossition", "" + (queue.indexOf(driver) + 1))
					+ tag("queueTotal", "" + queue.size()) + tag("completedJobs", "" + completed)));
		case "UpdateDriverStatus":
			setStatus(driver, Integer.parseInt(p.get("intDriverStatus").trim()));
			return table(row(tag("Result", "Status Updated")));
		case "UpdateJobStatus":
			int jobStatus = Integer.parseInt(p.get("intJobStatus").trim());
			if (driver.job != null && jobStatus == JOB_ACCEPT) {
				setStatus(driver, ACCEPTED);
				Job job = driver.job;
				return table(row(tag("addressName", job.addressName) + tag("address1", job.address1) + tag("comments", job.comments)
						+ tag("customerType", job.customerType) + tag("telephone1", job.telephone1)));
			} else if (driver.job != null && jobStatus == JOB_BUSY) {
				end(driver, "Negative", BUSY);
			} else if (driver.job != null && jobStatus == JOB_POSITIVE) {
				setStatus(driver, POSITIVE);
			} else if (driver.job != null && jobStatus == JOB_FINISH) {
				end(driver, "Completed", ACTIVE);
			}
			return table(row(tag("fkDriverStatus", "" + driver.status)));
		case "CallCustomer":
			return table(row(tag("intDriver", "" + driver.id)));
		case "Logout":
			setStatus(driver, INACTIVE);
			driver.loggedIn = false;
			return table(row(tag("Result", "Logged Out")));
		case "GetJobsReport":
			String day = p.get("strDate").trim();
			StringBuilder jobs = new StringBuilder();
			for (Job job : driver.ended) {
				if (job.ended.format(DAY).equals(day))
					jobs.append("<Jobs>" + tag("AddressName", job.addressName) + tag("Address1", job.address1) + tag("Comments", job.comments)
							+ tag("JobStatus", job.how) + tag("Created", job.created.format(TIME)) + tag("CustomerType", job.customerType)
							+ "</Jobs>");
			}
			return table(jobs.toString());
		default:
			throw new IllegalArgumentException("Unknown method " + method);
		}
	}

	private static Element firstElement(Node parent) {
		Node n = parent.getFirstChild();
		while (!(n instanceof Element))
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String table(String rows) {
		return "<NewDataSet>" + rows + "</NewDataSet>";
	}

	private static String row(String columns) {
		return "<Table>" + columns + "</Table>";
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String envelope(String method, String content) {
		String body = method == null ? content : "<" + method + "Response xmlns=\"" + NAMESPACE + "\">" + content + "</" + method + "Response>";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}
}
