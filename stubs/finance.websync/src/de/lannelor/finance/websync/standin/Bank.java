/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here). Shared helper of the
 * per-bank stand-in classes (WebAuth*, WebPull*, paypal.ApiPull, suresse.JsonAuth/JsonPull): it
 * drives the stand-in bank (stubs/standin-bank/StandinBank.java) with the engine it is handed
 * (HtmlUnit WebClient, Selenium WebDriver, java.net.http.HttpClient) and builds the list that
 * DataWorker.syncDataAndAccount takes. Bank URLs are sent to the stand-in bank through
 * standin.Reroute; without the system property finance.websync.standin nothing is sent at all.
 *
 * Pages of the stand-in bank (stable ids): loginForm/user/password/loginButton, tanChallenge/tan/
 * tanButton, appPending, accounts (tr.account with td.number/iban/subaccount/...), links
 * transactions-NR and transfer-NR, rangeForm/from/to/rangeButton, balance, available, tables
 * booked and pending (tr.tx with td.date/valuta/name/iban/bic/purpose/kind/amount), transferForm/
 * recipient/iban/bic/amount/purpose/transferButton, confirm[data-kind]/confirmText/code/
 * confirmButton, transferDone, logoutMessage, error.
 */
package de.lannelor.finance.websync.standin;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.SubmittableElement;
import org.htmlunit.util.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;

import de.willuhn.jameica.system.OperationCanceledException;

public final class Bank {

	private static final DateTimeFormatter DE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private Bank() {
	}

	// =============================================================== web pages (HtmlUnit, Selenium)

	/**
	 * Logs in on the login page at url (its host names the bank): user and password, then the TAN
	 * step (WebDialogs.askTAN) or the app step (waits at least 60 s, at most waitSeconds when
	 * larger, for the approval) where the bank asks for one. submitMode 99 submits HtmlUnit forms
	 * by building the form's request instead of clicking. extra is only logged. Returns the
	 * account overview as HtmlPage for HtmlUnit, the WebDriver for Selenium. The bank's message
	 * is thrown when it refuses.
	 */
	public static Object login(Object engine, String url, String user, String password, String extra, int waitSeconds, int submitMode, String logoPath, Class<?> logger,
			Class<?> monitor, Class<?> dialogs) throws Exception {
		String host = URI.create(url).getHost();
		Browser b = browser(engine, submitMode);
		Callbacks.log(logger, "debug", "Anmeldung bei " + host + " (Zusatzangabe: '" + extra + "', Wartezeit App: " + waitSeconds + " s, Submit-Modus: " + submitMode + ")");
		b.open(standin(url));
		if (!b.has("accounts")) {
			if (!b.has("loginForm"))
				throw new Exception("Die Anmeldeseite von " + host + " wurde nicht gefunden");
			b.fill("user", user);
			b.fill("password", password);
			b.press("loginButton");
			checkError(b);
			if (b.has("tanForm")) {
				Callbacks.monitor(monitor, "Die Bank verlangt eine TAN zur Anmeldung ...");
				String tan = (String) Callbacks.call(dialogs, "askTAN", "SMS-TAN", b.text("tanChallenge"), logoPath);
				if (tan == null)
					throw new OperationCanceledException("TAN-Eingabe abgebrochen");
				b.fill("tan", tan.trim());
				b.press("tanButton");
				checkError(b);
			}
			if (b.has("appPending")) {
				Callbacks.monitor(monitor, b.text("appPending") + " " + b.text("appHint"));
				long end = System.currentTimeMillis() + 1000L * Math.max(60, waitSeconds);
				while (!b.has("accounts")) {
					if (System.currentTimeMillis() > end)
						throw new Exception("Die Anmeldung wurde nicht rechtzeitig in der Banking-App bestätigt");
					Thread.sleep(1000);
					b.open(url(host, "/app"));
					checkError(b);
				}
			}
		}
		if (!b.has("accounts"))
			throw new Exception("Nach der Anmeldung bei " + host + " fehlt die Kontoübersicht");
		Callbacks.log(logger, "info", "Anmeldung bei " + host + " erfolgreich");
		return b.result();
	}

	/**
	 * Reads balance and transactions from fromDate to toDate (dd.MM.yyyy; empty toDate: today) of
	 * one account of the logged-in user and returns the list DataWorker.syncDataAndAccount takes.
	 * The account is the one of the overview whose number, IBAN or sub-account matches most of
	 * the given keys; when none matches, the only account of the login.
	 */
	public static ArrayList<Object> fetch(Object engine, String host, String fromDate, String toDate, Class<?> logger, Class<?> monitor, String... keys) throws Exception {
		Browser b = browser(engine, 0);
		String to = empty(toDate) ? LocalDate.now().format(DE) : toDate;
		Map<String, String> account = openAccount(b, host, keys, logger);
		String nr = account.get("number");
		b.press("transactions-" + nr);
		checkError(b);
		b.fill("from", fromDate);
		b.fill("to", to);
		b.press("rangeButton");
		checkError(b);
		List<Tx> booked = new ArrayList<>();
		for (Map<String, String> row : b.rows("booked", "tx"))
			booked.add(tx(row));
		double pendingSum = 0;
		for (Map<String, String> row : b.rows("pending", "tx"))
			pendingSum += tx(row).amount;
		String available = b.text("available");
		Callbacks.monitor(monitor, booked.size() + " gebuchte Umsätze von " + fromDate + " bis " + to + " gelesen");
		return statement(host, nr, account.get("iban"), account.get("subaccount"), b.text("currency"), number(b.text("balance")),
				available.isEmpty() ? Double.NaN : number(available), booked, pendingSum, fromDate, to, host + "/account?nr=" + nr);
	}

	/** Ends the session (logout page of the bank). */
	public static void logout(Object engine, String host, Class<?> logger, Class<?> monitor) throws Exception {
		Browser b = browser(engine, 0);
		b.open(url(host, "/logout"));
		if (!b.has("logoutMessage"))
			throw new Exception("Die Abmeldung bei " + host + " wurde nicht bestätigt");
		Callbacks.log(logger, "info", b.text("logoutMessage"));
	}

	/**
	 * Sends a transfer from the account matching keys (see fetch) and confirms it the way the bank
	 * asks: PIN (WebDialogs.askPINforTransaction), mTAN (askMTANforTransaction), security code
	 * (askSecCodeforTransaction, length from the page), banking app (askBankingAppforTransaction,
	 * the bank then checks the approval) or nothing. Returns the bank's confirmation text; the
	 * bank's message is thrown when it refuses.
	 */
	public static String transfer(Object engine, String host, String[] keys, String name, String iban, String bic, double amount, String purpose, String logoPath,
			Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		Browser b = browser(engine, 0);
		Map<String, String> account = openAccount(b, host, keys, logger);
		b.press("transfer-" + account.get("number"));
		checkError(b);
		b.fill("recipient", name);
		b.fill("iban", iban == null ? "" : iban);
		b.fill("bic", bic == null ? "" : bic);
		b.fill("amount", String.format(Locale.GERMANY, "%.2f", amount));
		b.fill("purpose", purpose == null ? "" : purpose);
		b.press("transferButton");
		checkError(b);
		String kind = b.attr("confirm", "data-kind");
		String text = b.text("confirmText");
		Callbacks.monitor(monitor, text);
		// the dialogs' "Sichtkontrolle" (ShowWebsite) opens a URL: the page as the bank shows it, saved
		Path view = Files.createTempFile("sichtkontrolle-", ".html");
		Files.writeString(view, b.source());
		view.toFile().deleteOnExit();
		String code = null;
		switch (kind) {
		case "pin":
			code = (String) Callbacks.call(dialogs, "askPINforTransaction", text, view.toUri().toString(), logoPath);
			break;
		case "mtan":
			code = (String) Callbacks.call(dialogs, "askMTANforTransaction", text, view.toUri().toString(), logoPath);
			break;
		case "seccode":
			Integer length = Integer.valueOf(b.attr("code", "maxlength"));
			code = (String) Callbacks.call(dialogs, "askSecCodeforTransaction", text, view.toUri().toString(), length, length, logoPath);
			break;
		case "app":
			Callbacks.call(dialogs, "askBankingAppforTransaction", text + "\n" + b.text("appHint"), view.toUri().toString(), logoPath);
			break;
		case "none":
			break;
		default:
			throw new Exception("Unbekannte Bestätigungsart der Bank: '" + kind + "'");
		}
		if (b.has("code")) {
			if (code == null)
				throw new OperationCanceledException("Bestätigung der Überweisung abgebrochen");
			b.fill("code", code.trim());
		}
		b.press("confirmButton");
		checkError(b);
		if (!b.has("transferDone"))
			throw new Exception("Die Bank hat die Ausführung der Überweisung nicht bestätigt");
		Callbacks.log(logger, "info", b.text("transferDone"));
		return b.text("transferDone");
	}

	/** Throws the bank's message when the page source is an error page or the login page. */
	public static void checkPageSource(String source) throws Exception {
		Matcher m = Pattern.compile("id=\"error\"[^>]*>([^<]*)<").matcher(source == null ? "" : source);
		if (m.find())
			throw new Exception("Meldung der Bank: " + m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim());
		if (source != null && source.contains("id=\"loginForm\""))
			throw new Exception("Die Sitzung bei der Bank ist abgelaufen (Anmeldeseite statt Inhalt)");
	}

	private static Map<String, String> openAccount(Browser b, String host, String[] keys, Class<?> logger) throws Exception {
		b.open(url(host, "/overview"));
		checkError(b);
		if (!b.has("accounts"))
			throw new Exception("Nicht (mehr) bei " + host + " angemeldet: die Kontoübersicht fehlt");
		return pick(b.rows("accounts", "account"), keys, logger);
	}

	private static void checkError(Browser b) throws Exception {
		if (b.has("error"))
			throw new Exception("Meldung der Bank: " + b.text("error"));
	}

	private static Tx tx(Map<String, String> row) throws Exception {
		Tx t = new Tx();
		t.date = date(row.get("date"));
		t.valuta = empty(row.get("valuta")) ? t.date : date(row.get("valuta"));
		t.amount = number(row.get("amount"));
		t.name = nn(row.get("name"));
		t.iban = nn(row.get("iban"));
		t.bic = nn(row.get("bic"));
		t.purpose = nn(row.get("purpose"));
		t.kind = nn(row.get("kind"));
		return t;
	}

	// =============================================================== JSON API (Suresse)

	/**
	 * Logs in with a JSON POST {username, password} to url; a TAN the bank asks for is asked with
	 * WebDialogs.askTAN and sent as {tan}. Returns the bank's session answer.
	 */
	public static JSONObject jsonLogin(HttpClient client, String url, String user, String password, String logoPath, Class<?> logger, Class<?> monitor, Class<?> dialogs)
			throws Exception {
		String target = standin(url);
		JSONObject answer = json(client, "POST", target, new JSONObject().put("username", user).put("password", password));
		if ("TAN_REQUIRED".equals(answer.optString("status"))) {
			Callbacks.monitor(monitor, "Die Bank verlangt eine TAN zur Anmeldung ...");
			String tan = (String) Callbacks.call(dialogs, "askTAN", "SMS-TAN", answer.optString("challenge"), logoPath);
			if (tan == null)
				throw new OperationCanceledException("TAN-Eingabe abgebrochen");
			answer = json(client, "POST", target, new JSONObject().put("tan", tan.trim()));
		}
		if (!"OK".equals(answer.optString("status")))
			throw new Exception("Meldung der Bank: " + answer.optString("message", answer.toString()));
		Callbacks.log(logger, "info", "Anmeldung bei " + URI.create(url).getHost() + " erfolgreich");
		return answer;
	}

	/** Like fetch, through the JSON API below apiBase (".../webapi/": accounts, transactions). */
	public static ArrayList<Object> jsonFetch(HttpClient client, String apiBase, String fromDate, String toDate, Class<?> logger, Class<?> monitor, String... keys)
			throws Exception {
		String to = empty(toDate) ? LocalDate.now().format(DE) : toDate;
		List<Map<String, String>> accounts = new ArrayList<>();
		JSONArray list = json(client, "GET", standin(apiBase + "accounts"), null).getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			Map<String, String> m = new HashMap<>();
			for (String k : new String[] { "number", "iban", "subaccount" })
				m.put(k, a.optString(k));
			accounts.add(m);
		}
		String nr = pick(accounts, keys, logger).get("number");
		JSONObject answer = json(client, "GET", standin(apiBase + "transactions?nr=" + enc(nr) + "&from=" + enc(fromDate) + "&to=" + enc(to)), null);
		JSONObject account = answer.getJSONObject("account");
		List<Tx> booked = new ArrayList<>();
		JSONArray rows = answer.getJSONArray("booked");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			Tx t = new Tx();
			t.date = date(r.getString("bookingDate"));
			t.valuta = date(r.optString("valueDate", r.getString("bookingDate")));
			t.amount = r.getDouble("amount");
			t.name = r.optString("name");
			t.iban = r.optString("iban");
			t.bic = r.optString("bic");
			t.purpose = r.optString("purpose");
			t.kind = r.optString("kind");
			booked.add(t);
		}
		double pendingSum = 0;
		JSONArray pending = answer.getJSONArray("pending");
		for (int i = 0; i < pending.length(); i++)
			pendingSum += pending.getJSONObject(i).getDouble("amount");
		Callbacks.monitor(monitor, booked.size() + " gebuchte Umsätze von " + fromDate + " bis " + to + " gelesen");
		return statement(URI.create(apiBase).getHost(), nr, account.optString("iban"), account.optString("subaccount"), account.optString("currency"),
				account.getDouble("balance"), account.isNull("available") ? Double.NaN : account.getDouble("available"), booked, pendingSum, fromDate, to, "transactions?nr=" + nr);
	}

	/** Ends the JSON session (DELETE on the session url). */
	public static void jsonLogout(HttpClient client, String url, Class<?> logger, Class<?> monitor) throws Exception {
		json(client, "DELETE", standin(url), null);
		Callbacks.log(logger, "info", "Sitzung bei " + URI.create(url).getHost() + " beendet");
	}

	private static JSONObject json(HttpClient client, String method, String url, JSONObject body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).header("Accept", "application/json");
		if (body != null)
			request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body.toString()));
		else
			request.method(method, HttpRequest.BodyPublishers.noBody());
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		JSONObject answer;
		try {
			answer = new JSONObject(response.body());
		} catch (JSONException e) {
			throw new Exception("Die Antwort der Bank ist kein JSON (HTTP " + response.statusCode() + ")");
		}
		if (response.statusCode() >= 400)
			throw new Exception("Meldung der Bank: " + answer.optString("message", "HTTP " + response.statusCode()));
		return answer;
	}

	// =============================================================== PayPal NVP API

	/**
	 * Reads the EUR balance (GetBalance) and the transactions from fromDate to toDate
	 * (TransactionSearch, one request per periodHours window; empty or invalid: 720 h) through the
	 * NVP API at url. Completed transactions become rows with their own running balance (for the
	 * "inclInterBalace" import), pending ones the sum of unbooked amounts.
	 */
	public static ArrayList<Object> nvpFetch(WebClient client, String url, String apiUser, String apiPassword, String signature, String periodHours, String fromDate,
			String toDate, Class<?> logger, Class<?> monitor) throws Exception {
		if (empty(apiUser) || empty(apiPassword) || empty(signature))
			throw new Exception("API-Benutzername, API-Passwort oder API-Unterschrift fehlt");
		String target = standin(url);
		Map<String, String> answer = nvp(client, target, apiUser, apiPassword, signature, "GetBalance");
		Double balance = null;
		for (int i = 0; answer.containsKey("L_AMT" + i); i++)
			if ("EUR".equals(answer.get("L_CURRENCYCODE" + i)))
				balance = Double.valueOf(answer.get("L_AMT" + i));
		if (balance == null)
			throw new Exception("Die PayPal-API meldet kein EUR-Guthaben");

		long hours = 720;
		try {
			hours = Long.parseLong(periodHours.trim());
		} catch (Exception e) {
			Callbacks.log(logger, "debug", "API-Abrufintervall '" + periodHours + "' ungültig, verwende 720 Std");
		}
		if (hours <= 0)
			hours = 720;
		ZoneId zone = ZoneId.systemDefault();
		Instant start = LocalDate.parse(fromDate, DE).atStartOfDay(zone).toInstant();
		Instant end = LocalDate.parse(empty(toDate) ? LocalDate.now().format(DE) : toDate, DE).plusDays(1).atStartOfDay(zone).toInstant().minusSeconds(1);
		if (end.isAfter(Instant.now()))
			end = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		Map<String, Map<String, String>> found = new LinkedHashMap<>();
		for (Instant from = start; from.isBefore(end);) {
			Instant to = from.plus(hours, ChronoUnit.HOURS);
			if (to.isAfter(end))
				to = end;
			Map<String, String> page = nvp(client, target, apiUser, apiPassword, signature, "TransactionSearch", "STARTDATE", from.toString(), "ENDDATE", to.toString());
			for (int i = 0; page.containsKey("L_TIMESTAMP" + i); i++) {
				Map<String, String> t = new HashMap<>();
				for (String k : new String[] { "TIMESTAMP", "TYPE", "EMAIL", "NAME", "TRANSACTIONID", "STATUS", "AMT", "CURRENCYCODE", "FEEAMT", "NETAMT" })
					t.put(k, page.getOrDefault("L_" + k + i, ""));
				found.put(t.get("TRANSACTIONID"), t);
			}
			from = to;
		}
		List<Map<String, String>> items = new ArrayList<>(found.values());
		items.sort((x, y) -> y.get("TIMESTAMP").compareTo(x.get("TIMESTAMP")));
		List<Tx> booked = new ArrayList<>();
		double pendingSum = 0;
		for (Map<String, String> t : items) {
			if (!"EUR".equals(t.get("CURRENCYCODE"))) {
				Callbacks.log(logger, "warn", "PayPal-Umsatz " + t.get("TRANSACTIONID") + " in " + t.get("CURRENCYCODE") + " wird übergangen");
				continue;
			}
			double amount = Double.parseDouble(empty(t.get("NETAMT")) ? t.get("AMT") : t.get("NETAMT"));
			if ("Pending".equals(t.get("STATUS"))) {
				pendingSum += amount;
				continue;
			}
			if (!"Completed".equals(t.get("STATUS")))
				continue;
			Tx x = new Tx();
			x.date = Date.from(Instant.parse(t.get("TIMESTAMP")).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant());
			x.valuta = x.date;
			x.amount = amount;
			x.name = t.get("NAME");
			x.alt = t.get("EMAIL");
			x.kind = t.get("TYPE");
			x.purpose = t.get("NAME") + (empty(t.get("EMAIL")) ? "" : " (" + t.get("EMAIL") + ")")
					+ (empty(t.get("FEEAMT")) || Double.parseDouble(t.get("FEEAMT")) == 0 ? "" : " Gebühr " + t.get("FEEAMT"));
			x.id = t.get("TRANSACTIONID");
			booked.add(x);
		}
		Callbacks.monitor(monitor, booked.size() + " abgeschlossene PayPal-Umsätze von " + fromDate + " bis " + toDate + " gelesen");
		return statement(URI.create(url).getHost(), "", "", "PayPal", "EUR", balance, Double.NaN, booked, pendingSum, fromDate, toDate, "TransactionSearch");
	}

	private static Map<String, String> nvp(WebClient client, String url, String user, String password, String signature, String method, String... more) throws Exception {
		WebRequest request = new WebRequest(new URL(url), HttpMethod.POST);
		List<NameValuePair> p = new ArrayList<>(Arrays.asList(new NameValuePair("USER", user), new NameValuePair("PWD", password), new NameValuePair("SIGNATURE", signature),
				new NameValuePair("VERSION", "204.0"), new NameValuePair("METHOD", method)));
		for (int i = 0; i + 1 < more.length; i += 2)
			p.add(new NameValuePair(more[i], more[i + 1]));
		request.setRequestParameters(p);
		String body = client.loadWebResponse(request).getContentAsString();
		Map<String, String> answer = new HashMap<>();
		for (String pair : (body == null ? "" : body).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				answer.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		String ack = answer.getOrDefault("ACK", "");
		if (ack.equals("SuccessWithWarning") && "11002".equals(answer.get("L_ERRORCODE0")))
			throw new Exception("PayPal-API: Suchergebnis abgeschnitten (mehr als 100 Umsätze); bitte das API-Abrufintervall verkleinern");
		if (!ack.startsWith("Success"))
			throw new Exception("PayPal-API: " + answer.getOrDefault("L_LONGMESSAGE0", "keine gültige Antwort") + " (Fehlercode " + answer.getOrDefault("L_ERRORCODE0", "?") + ")");
		return answer;
	}

	// =============================================================== statement list

	/** One booked transaction as read from the bank. */
	private static final class Tx {
		Date date;
		Date valuta;
		double amount;
		String name = "";
		String iban = "";
		String bic = "";
		String purpose = "";
		String kind = "";
		String alt = "";
		String id = "";
	}

	/**
	 * The list DataWorker.syncDataAndAccount takes: 12 header entries [label, value] (4 booked
	 * balance, 5 available balance or NaN, 6 sum of unbooked amounts), then one row of 20 entries
	 * per booked transaction, newest first, with the running balance at 3.
	 */
	private static ArrayList<Object> statement(String host, String number, String iban, String sub, String currency, double balance, double available, List<Tx> booked,
			double pendingSum, String from, String to, String source) {
		ArrayList<Object> list = new ArrayList<>();
		list.add(header("Bank", host));
		list.add(header("Kontonummer", nn(number)));
		list.add(header("IBAN", nn(iban)));
		list.add(header("Unterkonto", nn(sub)));
		list.add(header("Saldo", Double.valueOf(balance)));
		list.add(header("Verfügbarer Saldo", Double.valueOf(available)));
		list.add(header("Summe vorgemerkter Umsätze", Double.valueOf(Math.round(pendingSum * 100) / 100.0)));
		list.add(header("Währung", nn(currency)));
		list.add(header("Von", nn(from)));
		list.add(header("Bis", nn(to)));
		list.add(header("Anzahl Umsätze", Integer.valueOf(booked.size())));
		list.add(header("Abgerufen", new Date()));
		double running = balance;
		int line = 0;
		for (Tx t : booked) {
			ArrayList<Object> row = new ArrayList<>();
			row.add(t.date);
			row.add(t.valuta);
			row.add(Double.valueOf(t.amount));
			row.add(Double.valueOf(Math.round(running * 100) / 100.0));
			row.add("");
			row.add(t.kind);
			row.add(t.purpose);
			row.add(t.iban);
			row.add(t.bic);
			row.add(t.name);
			row.add(t.alt);
			row.add("");
			row.add("");
			row.add("");
			row.add("");
			row.add("");
			row.add("");
			row.add(t.id);
			row.add(source + " Zeile " + (++line));
			row.add(Boolean.FALSE);
			list.add(row);
			running -= t.amount;
		}
		return list;
	}

	private static ArrayList<Object> header(String label, Object value) {
		return new ArrayList<>(Arrays.asList(label, value));
	}

	// =============================================================== helpers

	/** The account (number, iban, subaccount) matching most keys; with no match the only account. */
	private static Map<String, String> pick(List<Map<String, String>> accounts, String[] keys, Class<?> logger) throws Exception {
		Map<String, String> best = null;
		int bestScore = 0;
		for (Map<String, String> a : accounts) {
			int score = 0;
			for (String k : keys) {
				if (empty(k))
					continue;
				String key = norm(k);
				if (key.equals(norm(a.get("number"))) || key.equals(norm(a.get("iban"))) || key.equals(norm(a.get("subaccount"))))
					score++;
			}
			if (score > bestScore) {
				best = a;
				bestScore = score;
			}
		}
		if (best == null && accounts.size() == 1) {
			best = accounts.get(0);
			Callbacks.log(logger, "debug", "Kein Konto passt zu " + Arrays.toString(keys) + ", verwende das einzige Konto " + best.get("number"));
		}
		if (best == null)
			throw new Exception("Das Konto " + Arrays.toString(keys) + " wurde in der Kontoübersicht der Bank nicht gefunden");
		return best;
	}

	private static String norm(String s) {
		return s == null ? "" : s.replace(" ", "").trim().toUpperCase(Locale.ROOT);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** "1.234,56" or "-12,30" */
	private static double number(String s) {
		return Double.parseDouble(s.trim().replace(".", "").replace(",", "."));
	}

	private static Date date(String s) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
		f.setLenient(false);
		return f.parse(s.trim());
	}

	/** The stand-in address of a bank URL; refuses when no stand-in bank is set. */
	private static String standin(String url) throws Exception {
		if (!Reroute.active())
			throw new Exception("Keine Stand-in-Bank eingestellt (System-Property " + Reroute.PROPERTY + ", z. B. http://127.0.0.1:8099)");
		return Reroute.reroute(url);
	}

	private static String url(String host, String path) throws Exception {
		return standin("https://" + host + path);
	}

	private static Browser browser(Object engine, int submitMode) throws Exception {
		if (engine instanceof WebClient)
			return new Unit((WebClient) engine, submitMode);
		if (engine instanceof WebDriver)
			return new Driver((WebDriver) engine);
		throw new Exception("Unbekannte Engine: " + (engine == null ? "null" : engine.getClass().getName()));
	}

	/** The few page operations the flows need, for HtmlUnit and Selenium alike. */
	private interface Browser {
		void open(String url) throws Exception;

		boolean has(String id);

		/** Visible text of the element, "" when it is missing. */
		String text(String id);

		String attr(String id, String name);

		void fill(String id, String value) throws Exception;

		/** Clicks the button or link (submitting its form) and waits for the next page. */
		void press(String id) throws Exception;

		/** Rows (tr of the class) of the table: td class -> text. */
		List<Map<String, String>> rows(String tableId, String rowClass);

		String source();

		/** HtmlPage for HtmlUnit, the WebDriver for Selenium. */
		Object result();
	}

	private static final class Unit implements Browser {
		private final WebClient client;
		private final int submitMode;
		private HtmlPage page;

		Unit(WebClient client, int submitMode) {
			this.client = client;
			this.submitMode = submitMode;
			Page current = client.getCurrentWindow() == null ? null : client.getCurrentWindow().getEnclosedPage();
			page = current instanceof HtmlPage ? (HtmlPage) current : null;
		}

		private void set(Page p) throws Exception {
			if (!(p instanceof HtmlPage))
				throw new Exception("Keine HTML-Seite erhalten: HTTP " + p.getWebResponse().getStatusCode() + " " + p.getUrl());
			page = (HtmlPage) p;
		}

		private DomElement el(String id) {
			return page == null ? null : page.getElementById(id);
		}

		public void open(String url) throws Exception {
			set(client.getPage(url));
		}

		public boolean has(String id) {
			return el(id) != null;
		}

		public String text(String id) {
			DomElement e = el(id);
			return e == null ? "" : e.asNormalizedText().trim();
		}

		public String attr(String id, String name) {
			DomElement e = el(id);
			return e == null ? "" : e.getAttribute(name);
		}

		public void fill(String id, String value) throws Exception {
			DomElement e = el(id);
			if (!(e instanceof HtmlInput))
				throw new Exception("Eingabefeld '" + id + "' fehlt auf " + (page == null ? "der Seite" : page.getUrl()));
			((HtmlInput) e).setValue(value);
		}

		public void press(String id) throws Exception {
			DomElement e = el(id);
			if (e == null)
				throw new Exception("Element '" + id + "' fehlt auf " + (page == null ? "der Seite" : page.getUrl()));
			if (submitMode == 99 && e instanceof SubmittableElement && ((HtmlElement) e).getEnclosingForm() != null)
				set(client.getPage(((HtmlElement) e).getEnclosingForm().getWebRequest((SubmittableElement) e)));
			else
				set(e.click());
		}

		public List<Map<String, String>> rows(String tableId, String rowClass) {
			List<Map<String, String>> rows = new ArrayList<>();
			DomElement table = el(tableId);
			if (table != null)
				for (HtmlElement tr : table.getElementsByTagName("tr")) {
					if (!rowClass.equals(tr.getAttribute("class")))
						continue;
					Map<String, String> row = new HashMap<>();
					for (HtmlElement td : tr.getElementsByTagName("td"))
						row.put(td.getAttribute("class"), td.asNormalizedText().trim());
					rows.add(row);
				}
			return rows;
		}

		public String source() {
			return page == null ? "" : page.getWebResponse().getContentAsString();
		}

		public Object result() {
			return page;
		}
	}

	private static final class Driver implements Browser {
		private final WebDriver driver;

		Driver(WebDriver driver) {
			this.driver = driver;
		}

		private WebElement el(String id) {
			List<WebElement> found = driver.findElements(By.id(id));
			return found.isEmpty() ? null : found.get(0);
		}

		public void open(String url) {
			driver.get(url);
		}

		public boolean has(String id) {
			return el(id) != null;
		}

		public String text(String id) {
			WebElement e = el(id);
			return e == null ? "" : e.getText().trim();
		}

		public String attr(String id, String name) {
			WebElement e = el(id);
			String value = e == null ? null : e.getDomAttribute(name);
			return value == null ? "" : value;
		}

		public void fill(String id, String value) throws Exception {
			WebElement e = el(id);
			if (e == null)
				throw new Exception("Eingabefeld '" + id + "' fehlt auf " + driver.getCurrentUrl());
			e.clear();
			e.sendKeys(value);
		}

		public void press(String id) throws Exception {
			WebElement e = el(id);
			if (e == null)
				throw new Exception("Element '" + id + "' fehlt auf " + driver.getCurrentUrl());
			WebElement html = driver.findElement(By.tagName("html"));
			e.click();
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(30));
			// Chromium may answer for the old page's node with an inspector error instead of "stale"
			wait.until(d -> {
				try {
					html.isEnabled();
					return false;
				} catch (WebDriverException gone) {
					return true;
				}
			});
			wait.until(d -> "complete".equals(((JavascriptExecutor) d).executeScript("return document.readyState")));
		}

		public List<Map<String, String>> rows(String tableId, String rowClass) {
			List<Map<String, String>> rows = new ArrayList<>();
			for (WebElement tr : driver.findElements(By.cssSelector("#" + tableId + " tr." + rowClass))) {
				Map<String, String> row = new HashMap<>();
				for (WebElement td : tr.findElements(By.tagName("td")))
					row.put(td.getDomAttribute("class"), td.getText().trim());
				rows.add(row);
			}
			return rows;
		}

		public String source() {
			return driver.getPageSource();
		}

		public Object result() {
			return driver;
		}
	}
}
