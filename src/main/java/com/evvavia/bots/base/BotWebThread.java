/*
 * A worker thread that keeps taking checklist items (a URL with post values, cookies, headers,
 * stage and level), fetches each one over HTTP, and passes the response to overridable parse and
 * save hooks. run() loops until the checklist reports finished. For each item it pulls the item
 * under the shared static checklistLock, prepares cookies and a proxy, calls getPage with a
 * timeout, copies the response into instance fields, and then branches on what arrived: page text,
 * binary data, an error status, exceptions, or nothing. Transient failures are requeued as a copy
 * of the item with its retry count plus one. These copies are collected in the checklist field and
 * written back, together with the item's done or remove marking, under the lock. Checklist storage
 * is in memory or in the database, depending on the configured strategy.
 */
package com.evvavia.bots.base;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Subclasses supply the real work by overriding parseWebData, parseBinData and saveData, and they
 * read the per-item fields that run fills in.
 */
public class BotWebThread extends Thread {
	/**
	 * The entry being processed in the current loop pass; it is reset to null after each pass.
	 */
	protected BotChecklistEntity item = null;

	/**
	 * Shared by all instances; initialize creates it on first construction and appends every new
	 * instance.
	 */
	protected static ArrayList<BotWebThread> webThreads;
	/**
	 * With COMMENTS set, literal spaces in the pattern are ignored, so "\\s" is what requires
	 * whitespace after "<base". The href value is captured double-quoted in group 2, unquoted in
	 * group 3, or single-quoted in group 4.
	 */
	public static final Pattern BASE_HREF = Pattern
			.compile(
					"<base \\s [^>]*? href=(\"\\s* ([^\\s>\"']+?) \\s*\"|([^\\s>\"']+)|'\\s* ([^\\s>\"']+?) \\s*') [^>]*>",
					Pattern.CASE_INSENSITIVE | Pattern.COMMENTS
							| Pattern.MULTILINE | Pattern.DOTALL);

	public static final String DEFAULT_RESPONSE_CHARSET = "iso-8859-1";
	protected String responseCharset = null;
	/**
	 * -1 means no status is known; run restores -1 after each item.
	 */
	protected int responseStatusCode = -1;
	protected String webData = null;
	protected byte[] webDataByte = null;
	protected String errorMessage = null;
	protected byte[] binData = null;
	/**
	 * Exceptions reported by the response entity; parseExceptions reads them only when no text,
	 * binary or error message arrived.
	 */
	protected ArrayList<Exception> exceptionData = null;
	/**
	 * Redirect target reported by the response; getBaseUrl resolves it against the item URL.
	 */
	protected String currentUrl = null;
	/**
	 * Base for resolveUrl; it is set by getBaseUrl only when page text arrived, and is null
	 * otherwise.
	 */
	protected URI baseUrl = null;

	/**
	 * New entries produced while handling the current item, such as retries; addChecklist flushes
	 * them, and run sets the field back to null afterwards.
	 */
	protected ArrayList<BotChecklistEntity> checklist = null;

	/**
	 * Static, so one lock serializes checklist reads, finish checks and write-backs across all
	 * worker threads.
	 */
	protected static final Object checklistLock = new Object();
	/**
	 * Cleared and refilled with the item's own cookies before each request.
	 */
	protected CookieStore cookieStore;
	protected BotProxyServerEntity proxyServer;
	/**
	 * Built from the web-retry method, base and step settings.
	 */
	protected BotSleepingTime sleepingTime;

	/**
	 * Registers the thread in webThreads before creating its cookie store and sleeping-time
	 * strategy.
	 */
	public BotWebThread() throws InterruptedException {
		this.initialize();

		this.cookieStore = new BasicCookieStore();
		this.sleepingTime = BotSleepingTimeFactory.getSleepingTimeMethod(
				BotConfig.getInstance().getWebRetry().getMethod(),
				BotConfig.getInstance().getWebRetry().getBase(),
				BotConfig.getInstance().getWebRetry().getStep());
	}

	/**
	 * Declared final, so a subclass cannot change the registration step.
	 */
	protected final void initialize() throws InterruptedException {
		if (webThreads == null)
			webThreads = new ArrayList<BotWebThread>();
		webThreads.add(this);
	}

	public static ArrayList<BotWebThread> getWebThreads() {
		return webThreads;
	}

	/**
	 * Saves the event through the DAO. If that fails, the event goes to the logger at the matching
	 * level, followed by an error line for the failure itself. Severities not listed get only the
	 * failure line. InterruptedException is rethrown so that thread shutdown still propagates.
	 */
	public static void logEvent(BotEventSeverity severity, String subject,
			String event) throws InterruptedException {

		try {
			BotDao.getInstance().saveEvent(
					new BotEventEntity(severity, subject, event, System
							.currentTimeMillis()));

		} catch (InterruptedException iex) {
			throw iex;
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | SQLException exs) {
			if (severity == BotEventSeverity.ERROR)
				BotBase.logger.error(subject + ": " + event);
			else if (severity == BotEventSeverity.FATAL)
				BotBase.logger.fatal(subject + ": " + event);
			else if (severity == BotEventSeverity.WARNING)
				BotBase.logger.warn(subject + ": " + event);
			else if (severity == BotEventSeverity.INFO
					|| severity == BotEventSeverity.VERBOSE)
				BotBase.logger.info(subject + ": " + event);
			BotBase.logger.error("BotWebThread - logEvent() Failed "
					+ exs.getMessage());
		}
	}

	/**
	 * Joins each frame's text with no separator, and leaves out the exception message.
	 */
	public static String getExceptionStack(Exception ex) {
		StringBuilder s = new StringBuilder();
		for (StackTraceElement e : ex.getStackTrace()) {
			s = s.append(e.toString());
		}
		return s.toString();
	}

	/**
	 * The config maps a stage to a Boolean. A missing entry gives no referer; true gives the
	 * item's own URL; false gives the single configured referer string.
	 */
	public String getHttpReferer(int targetStage) {
		Boolean useHttpReferer = BotConfig.getInstance().getHttpRefererUsages()
				.get(targetStage);
		return (useHttpReferer == null) ? null : (useHttpReferer) ? item
				.getUrl().toString() : BotConfig.getInstance().getHttpReferer();
	}

	public static URI getSafeUri(String urlStr) throws InterruptedException {
		try {
			URL url = new URL(urlStr);
			return new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());
		} catch (MalformedURLException | URISyntaxException ex) {
			BotWebThread.logEvent(BotEventSeverity.ERROR, "getSafeUrl()",
					ex.getMessage() + "; " + urlStr);
			return null;
		}
	}

	/**
	 * Mode 2 uses only the pool, mode 1 only the configured proxy, and mode 3 the pool first with
	 * the configured proxy as fallback. A set mode with no proxy found throws a plain Exception.
	 * run's inner catch does not take it, so it reaches run's outer handler, which logs it and
	 * leaves the loop.
	 */
	protected void getProxy() throws InterruptedException, Exception {
		proxyServer = null;
		Integer itemProxy = item.getProxy();

		if (itemProxy != null && itemProxy > 0) { // 0=none, 1=config, 2=pool, 3=pool then config
			if (itemProxy == 2 || itemProxy == 3)
				proxyServer = BotProxyPool.getInstance().getProxy();

			if ((itemProxy == 1 || itemProxy == 3) && proxyServer == null)
				proxyServer = BotConfig.getInstance().getProxy();

			if (proxyServer == null)
				throw new Exception(
						"Proxy Pool is Empty. No more proxy can be used.");
		}
	}

	/**
	 * Convenience overload that passes no extra headers and waits for the proxy.
	 */
	protected void getPage(URL url, ArrayList<NameValuePair> nameValues,
			String httpReferer, BotHttpResponseEntity bhre) throws ExecutionException, InterruptedException {
		getPage(url, nameValues, httpReferer, null, bhre, true);
	}

	/**
	 * Same as the full form, with no extra headers.
	 */
	protected void getPage(URL url, ArrayList<NameValuePair> nameValues,
			String httpReferer, BotHttpResponseEntity bhre, boolean wait)
			throws ExecutionException, InterruptedException {
		getPage(url, nameValues, httpReferer, null, bhre, wait);
	}

	/**
	 * Same as the full form, with wait set to true.
	 */
	protected void getPage(URL url, ArrayList<NameValuePair> nameValues,
			String httpReferer, ArrayList<NameValuePair> extraHeaders,
			BotHttpResponseEntity bhre) throws ExecutionException,
			InterruptedException {
		getPage(url, nameValues, httpReferer, extraHeaders, bhre, true);
	}

	/**
	 * Runs a BotHttpResponseTimer on a fresh cached pool and waits at most the connection timeout
	 * plus the socket timeout; for example, 10000 + 20000 ms gives 30 seconds. The caller reads
	 * results from the entity it passed in, which is handed to the timer through
	 * setBotHttpResponseEntity.
	 */
	protected void getPage(URL url, ArrayList<NameValuePair> nameValues,
			String httpReferer, ArrayList<NameValuePair> extraHeaders,
			BotHttpResponseEntity bhre, boolean wait) throws ExecutionException,
			InterruptedException {
		BotHttpResponseTimer bhrt = new BotHttpResponseTimer();
		// The timer is flagged as using the pool only for modes 2 and 3 with a proxy actually set.
		// When wait is true, canUse is called and the use time is stamped before the request.
		if (proxyServer != null && item.getProxy() != null && (item.getProxy() == 2 || item.getProxy() == 3)) {

			if (wait) {
				proxyServer.canUse();
				proxyServer.setLastUsed(System.currentTimeMillis());
			}

			bhrt.setUseProxyPool(true);
		} else
			bhrt.setUseProxyPool(false);

		bhrt.setProxyServer(proxyServer);

		bhrt.setRemoteUrl(url);
		bhrt.setPostValues(nameValues);
		bhrt.setHttpReferer(httpReferer);
		bhrt.setExtraHeaders(extraHeaders);
		bhrt.setBotHttpResponseEntity(bhre);

		FutureTask<BotHttpResponseEntity> ftask = new FutureTask<BotHttpResponseEntity>(
				bhrt);

		ExecutorService executor = Executors.newCachedThreadPool();
		executor.submit(ftask);
		try {
			bhre = ftask.get(
					BotConfig.getInstance().getHttpConnectionTimeout()
							+ BotConfig.getInstance().getHttpSocketTimeout(),
					TimeUnit.MILLISECONDS);
		} catch (TimeoutException ex) {
			// cancel(true) interrupts the running request; the loop stops as soon as the task
			// reports done, and tries at most three times.
			for (int retry = 0; !ftask.isDone() && retry < 3; ++retry)
				ftask.cancel(true);
		} finally {
			// Runs on every path, so the per-call pool does not outlive the request.
			executor.shutdownNow();
		}
	}

	/**
	 * Hook for page text; it is empty here, and run calls it after getBaseUrl and before saveData.
	 */
	protected void parseWebData() throws InterruptedException {
	}

	/**
	 * Hook for binary responses; run calls it before saveData.
	 */
	protected void parseBinData() throws InterruptedException {
	}

	/**
	 * Hook run calls after either parse hook.
	 */
	protected void saveData() throws InterruptedException {
	}

	/**
	 * Statuses listed as permanent are logged. Statuses 408, 500, 502, 503 and 504 are requeued
	 * while the item's retry count is at most the configured limit. For example, with a limit of
	 * 3, retry 3 is requeued as retry 4, and retry 4 is logged. Any other code, such as 404, is
	 * neither logged nor retried.
	 */
	protected void parseErrorMessage() throws InterruptedException {
		boolean doesLog = false;

		switch (responseStatusCode) {
		// 4xx
		case HttpStatus.SC_BAD_REQUEST: // 400
		case HttpStatus.SC_UNAUTHORIZED: // 401
		case HttpStatus.SC_PAYMENT_REQUIRED: // 402
		case HttpStatus.SC_FORBIDDEN: // 403
		case HttpStatus.SC_METHOD_NOT_ALLOWED: // 405
		case HttpStatus.SC_NOT_ACCEPTABLE: // 406
		case HttpStatus.SC_CONFLICT: // 409
		case HttpStatus.SC_LENGTH_REQUIRED: // 411
		case HttpStatus.SC_PRECONDITION_FAILED: // 412
		case HttpStatus.SC_REQUEST_TOO_LONG: // 413
		case HttpStatus.SC_REQUEST_URI_TOO_LONG: // 414
		case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE: // 415
		case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE: // 416
		case HttpStatus.SC_EXPECTATION_FAILED: // 417
			// 5xx
		case HttpStatus.SC_NOT_IMPLEMENTED: // 501
		case HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED: // 505
			doesLog = true;
			break;
		case HttpStatus.SC_REQUEST_TIMEOUT: // 408 (Retry Later)
		case HttpStatus.SC_INTERNAL_SERVER_ERROR: // 500 (Retry Later)
		case HttpStatus.SC_BAD_GATEWAY: // 502 (Retry Later)
		case HttpStatus.SC_SERVICE_UNAVAILABLE: // 503 (Retry Later)
		case HttpStatus.SC_GATEWAY_TIMEOUT: // 504 (Retry Later)
			if (item.getRetry() <= BotConfig.getInstance().getWebRetry()
					.getRetry()) {
				// A list may already exist from earlier handling, so it is appended to rather than
				// replaced.
				if (checklist == null)
					checklist = new ArrayList<BotChecklistEntity>();

				BotChecklistEntity bce = new BotChecklistEntity(
						item.getIdentity(), item.getUrl(),
						item.getNameValues(), item.getCookies(),
						item.getHttpReferer(), item.getExtraHeaders(),
						item.getStage(), item.getLevel(), item.getPage(),
						item.getId(), item.getParentId(), item.getKey(),
						item.getParentKey(), item.getRetry() + 1,
						item.getProxy());

				checklist.add(bce);
			} else
				doesLog = true;
			break;
		}

		if (doesLog)
			BotWebThread.logEvent(BotEventSeverity.ERROR, "parseErrorMessage()",
					item.getUrl().toString() + " " + responseStatusCode + " "
							+ errorMessage);
	}

	protected void parseExceptions() throws InterruptedException {
		for (int i = 0; i < exceptionData.size(); ++i) {
			Exception exception = exceptionData.get(i);
			// Once a retry has been queued (checklist is non-null), later exceptions in the list
			// are skipped, as are exceptions that have no message.
			if (checklist == null && exception != null
					&& exception.getMessage() != null) {
				// These network failures count as transient. A SocketTimeoutException or
				// UnknownHostException qualifies whatever its message says; the others need the
				// quoted text in their message.
				if ((exception instanceof SocketTimeoutException)
						|| (exception instanceof IOException && exception
								.getMessage().contains("Connection timed out"))
						|| (exception instanceof ProtocolException && exception
								.getMessage().contains(
										"Server redirected too many"))
						|| (exception instanceof SocketException && exception
								.getMessage().contains("Connection reset"))
						|| (exception instanceof ConnectException && exception
								.getMessage().contains("Connection refused"))
						|| (exception instanceof UnknownHostException)) // Retry
				{ // when Internet-void or Internet-Error
					// Same limit rule as parseErrorMessage: the item is requeued with retry plus
					// one while its count is at most the configured retry value.
					if (item.getRetry() <= BotConfig.getInstance()
							.getWebRetry().getRetry()) {
						BotChecklistEntity bce = new BotChecklistEntity(
								item.getIdentity(), item.getUrl(),
								item.getNameValues(), item.getCookies(),
								item.getHttpReferer(), item.getExtraHeaders(),
								item.getStage(), item.getLevel(),
								item.getPage(), item.getId(),
								item.getParentId(), item.getKey(),
								item.getParentKey(), item.getRetry() + 1,
								item.getProxy());

						checklist = new ArrayList<BotChecklistEntity>();
						checklist.add(bce);
					} else {
						BotWebThread.logEvent(BotEventSeverity.ERROR,
								"parseExceptions()", item.getUrl().toString()
										+ " " + exception.toString() + " "
										+ exception.getMessage());
					}
				} else
					BotWebThread.logEvent(BotEventSeverity.ERROR,
							"parseExceptions()", item.getUrl().toString() + " "
									+ exception.toString() + " "
									+ exception.getMessage() + " "
									+ BotWebThread.getExceptionStack(exception));
			}
		}
	}

	/**
	 * Requeue helper for subclasses; it returns true when a copy was queued. It adds straight to
	 * checklist, so the list must already exist. When retries are used up and islog is true, the
	 * URL, post values and cookies are dumped with the page text and logged at the given severity.
	 */
	protected boolean retry(boolean islog, BotEventSeverity bes, String subject)
			throws InterruptedException {
		if (item.getRetry() <= BotConfig.getInstance().getWebRetry().getRetry()) {
			// Reschedule
			BotChecklistEntity bce = new BotChecklistEntity(
					item.getIdentity(), item.getUrl(), item.getNameValues(),
					item.getCookies(), item.getHttpReferer(),
					item.getExtraHeaders(), item.getStage(), item.getLevel(),
					item.getPage(), item.getId(), item.getParentId(),
					item.getKey(), item.getParentKey(), item.getRetry() + 1,
					item.getProxy());
			checklist.add(bce);
			return true;
		} else if (islog) {
			String post = "", cookies = "";
			if (item.getNameValues() != null && !item.getNameValues().isEmpty())
				post += "\n"
						+ BotChecklistEntity.toStringNameValues(item
								.getNameValues());
			if (item.getCookies() != null && !item.getCookies().isEmpty())
				cookies += "\n"
						+ BotChecklistEntity.toStringCookies(item.getCookies());

			BotDumpPage.getInstance().dump(item.getStage(), item.getLevel(),
					item.getUrl().toString() + post + cookies, webData);

			BotWebThread.logEvent(bes, "Stage " + item.getStage() + " level "
					+ item.getLevel() + " " + subject, item.getUrl().toString()
					+ post + cookies);
		}

		return false;
	}

	/**
	 * The check is done under the lock so that it does not interleave with another thread taking
	 * or writing back items.
	 */
	protected boolean isFinished() throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, SQLException,
			InterruptedException {
		boolean isFinished = true;
		synchronized (checklistLock) {
			if (BotConfig.getInstance().getChecklistStrategy()
					.equalsIgnoreCase("MEMORY"))
				isFinished = BotChecklist.getInstance().isFinished();
			else
				isFinished = BotDao.getInstance().isChecklistFinished();
		}

		return isFinished;
	}

	/**
	 * In database mode, stages are tried in the configured priority order and the first item found
	 * wins; in memory mode, BotChecklist picks the item. In both modes the chosen item is then
	 * marked as being checked in the DAO. run calls this while holding checklistLock.
	 */
	protected BotChecklistEntity getChecklistItem()
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, SQLException, InterruptedException,
			URISyntaxException {
		BotChecklistEntity bce = null;

		if (!BotConfig.getInstance().getChecklistStrategy()
				.equalsIgnoreCase("MEMORY")) {
			for (int i = 0; i < BotConfig.getInstance().getStagePriority()
					.size(); ++i) {
				bce = BotDao.getInstance().getChecklistItem(
						BotConfig.getInstance().getStagePriority().get(i));
				if (bce != null)
					break;
			}
		} else {
			bce = BotChecklist.getInstance().getChecklistItem();
		}

		if (bce != null)
			BotDao.getInstance().checkingChecklistItem(bce);

		return bce;
	}

	/**
	 * New entries are always saved to the database, and in memory mode they are also added to the
	 * in-memory checklist. The list is cleared afterwards; a null or empty list does nothing.
	 */
	protected void addChecklist() throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, SQLException,
			InterruptedException {
		if (checklist != null && checklist.size() > 0) {
			BotDao.getInstance().saveChecklist(checklist);

			if (BotConfig.getInstance().getChecklistStrategy()
					.equalsIgnoreCase("MEMORY"))
				BotChecklist.getInstance().addChecklist(checklist);

			checklist.clear();
		}
	}

	/**
	 * The REMOVE strategy deletes the item and any other value marks it done, first in the
	 * database and then in memory when the memory strategy is active.
	 */
	protected void doneChecklistItem() throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, SQLException,
			InterruptedException {
		if (BotConfig.getInstance().getCheckedItemStrategy()
				.equalsIgnoreCase("REMOVE"))
			BotDao.getInstance().removeChecklistItem(item);
		else
			BotDao.getInstance().doneChecklistItem(item);

		if (BotConfig.getInstance().getChecklistStrategy()
				.equalsIgnoreCase("MEMORY")) {
			if (BotConfig.getInstance().getCheckedItemStrategy()
					.equalsIgnoreCase("REMOVE"))
				BotChecklist.getInstance().removeChecklistItem(item);
			else
				BotChecklist.getInstance().doneChecklistItem(item);
		}
	}

	/**
	 * Acts only for pool-capable modes with a proxy set. A bad result queues one retry unless a
	 * retry is already pending, or logs once the limit is passed. The pool is then told whether
	 * the proxy worked; pool failures are logged instead of thrown.
	 */
	private void markProxy(boolean isGood) throws InterruptedException {
		if (item.getProxy() != null && (item.getProxy() == 2 || item.getProxy() == 3)
				&& proxyServer != null) {
			// Only proxies that may come from the pool (2 or 3) are marked

			if (!isGood && checklist == null) { // Schedule a retry unless one is already pending
				if (item.getRetry() <= BotConfig.getInstance().getWebRetry()
						.getRetry()) {
					BotChecklistEntity bce = new BotChecklistEntity(
							item.getIdentity(), item.getUrl(),
							item.getNameValues(), item.getCookies(),
							item.getHttpReferer(), item.getExtraHeaders(), item.getStage(),
							item.getLevel(), item.getPage(), item.getId(),
							item.getParentId(), item.getKey(),
							item.getParentKey(), item.getRetry() + 1,
							item.getProxy());

					checklist = new ArrayList<BotChecklistEntity>();
					checklist.add(bce);
				} else
					BotWebThread
							.logEvent(
									BotEventSeverity.ERROR,
									"markProxy()",
									"Response Status Code: "
											+ responseStatusCode
											+ ((errorMessage != null) ? ", Error Message: "
													+ errorMessage
													: ""));
			}

			try {
				BotProxyPool.getInstance().markProxy(proxyServer, isGood);
			} catch (InterruptedException iex) {
				throw iex;
			} catch (ClassNotFoundException | InstantiationException
					| IllegalAccessException | SQLException ex) {
				BotWebThread.logEvent(BotEventSeverity.ERROR,
						"BotWebThread - markProxy() failed", ex.getMessage());
			}
		}
	}

	private void getBaseUrl() {
		baseUrl = item.getUrl();

		if (currentUrl != null) {
			try {
				baseUrl = baseUrl.resolve(currentUrl);
			} catch (Exception e) {
			}
		}

		if (webData != null) {
			Matcher m = BASE_HREF.matcher(webData);
			if (m.find()) {
				// The alternation fills exactly one of groups 2 to 4, depending on how the href
				// value is quoted.
				String quotedHref = m.group(2); // double-quoted HREF
				String bareHref = m.group(3); // unquoted HREF
				String singleQuotedHref = m.group(4); // single-quoted HREF
				String url = (quotedHref != null) ? quotedHref
						: ((bareHref != null) ? bareHref : singleQuotedHref);

				try {
					baseUrl = baseUrl.resolve(url);
				} catch (Exception e) {
				}
			}
		}
	}

	protected URI resolveUrl(String url) {
		URI uri = null;

		try {
			uri = baseUrl.resolve(url);
		} catch (Exception e) {
		}

		return uri;
	}

	/**
	 * Drops expired cookies, then keeps one cookie per name (the last one met in store order), so
	 * two "sid" cookies on different paths become one. Each cookie is cast to BasicClientCookie.
	 * Returns null instead of an empty list.
	 */
	protected ArrayList<BasicClientCookie> getCurrentCookies() {
		ArrayList<BasicClientCookie> cookies = new ArrayList<BasicClientCookie>();

		if (cookieStore != null && cookieStore.getCookies() != null
				&& !cookieStore.getCookies().isEmpty()) {
			cookieStore.clearExpired(new Date());
			HashMap<String, BasicClientCookie> uniqueCookies = new HashMap<String, BasicClientCookie>();

			for (Cookie cookie : cookieStore.getCookies())
				uniqueCookies.put(cookie.getName(), (BasicClientCookie) cookie);

			Iterator<BasicClientCookie> cooks = uniqueCookies.values()
					.iterator();
			while (cooks.hasNext())
				cookies.add(cooks.next());
		}

		return (cookies.isEmpty()) ? null : cookies;
	}

	@Override
	public void run() {
		try {
			while (!isFinished()) {
				synchronized (checklistLock) {
					item = getChecklistItem();
				}

				// No item is available yet but the checklist is not finished, so it waits one
				// second before checking again.
				if (item == null) {
					Thread.sleep(1000);
				} else {
					URL url = null;
					try {
						// A URI that cannot become a URL leaves url null; the item is then marked
						// done without any request.
						url = item.getUrl().toURL();
					} catch (Exception e) {
					}

					if (url != null) {
						try {
							// Clearing first keeps cookies from the previous item out of this
							// request. Each item cookie is rescoped to the item's host and path.
							cookieStore.clear();
							getProxy();

							if (item.getCookies() != null
									&& !item.getCookies().isEmpty())
								for (BasicClientCookie cookie : item
										.getCookies()) {
									cookie.setDomain(item.getUrl()
											.getHost());
									cookie.setPath(item.getUrl().getPath());
									cookieStore.addCookie(cookie);
								}

							BotHttpResponseEntity bhre = new BotHttpResponseEntity(
									cookieStore);

							getPage(url, item.getNameValues(),
									item.getHttpReferer(), item.getExtraHeaders(),
									bhre);

							// Copies the results into fields so that the hooks and the parse
							// methods can read them.
							currentUrl = bhre.getRedirectUrl();
							responseCharset = bhre.getResponseCharset();
							responseStatusCode = bhre.getStatusCode();
							webData = bhre.getPageData();
							webDataByte = bhre.getPageDataByte();
							binData = bhre.getBinData();
							errorMessage = bhre.getErrorData();
							exceptionData = bhre.getExceptions();

							// Only the first matching branch runs; page text wins over binary,
							// then error message, then exceptions.
							if (webData != null) {
								getBaseUrl();
								parseWebData();
								saveData();
							} else if (binData != null) {
								parseBinData();
								saveData();
							} else if (errorMessage != null) {
								parseErrorMessage();
							} else if (exceptionData != null) {
								parseExceptions();
							} else if (item.getRetry() <= BotConfig
									.getInstance().getWebRetry()
									.getRetry()) {
								// Nothing received; retry
								BotChecklistEntity bce = new BotChecklistEntity(
										item.getIdentity(), item
												.getUrl(), item
												.getNameValues(), item
												.getCookies(), item
												.getHttpReferer(), item.getExtraHeaders(), item.getStage(),
										item.getLevel(), item
												.getPage(), item
												.getId(), item
												.getParentId(), item
												.getKey(), item
												.getParentKey(),
										item.getRetry() + 1, item
												.getProxy());

								// Nothing arrived at all; requeue with retry plus one while still
								// within the limit.
								checklist = new ArrayList<BotChecklistEntity>(1);
								checklist.add(bce);
							}
							// The proxy counts as good when either text or binary data arrived.
							markProxy(webData != null || binData != null);
						} catch (NullPointerException
								| ExecutionException ex) {
							// These failures are logged, and the item is still written back and
							// marked done below.
							BotBase.logger
									.error("BotWebThread: while-if "
											+ ex.toString()
											+ " "
											+ BotWebThread
													.getExceptionStack(ex));
						}
					}

					// The write-back of new entries and the item's status happen together under
					// the shared lock.
					synchronized (checklistLock) {
						addChecklist();
						doneChecklistItem();
					}
				}

				// Reset state for the next item
				item = null;
				// Clearing every per-item field keeps one item's data from leaking into the next
				// pass.
				baseUrl = null;
				currentUrl = null;
				responseCharset = null;
				responseStatusCode = -1;
				webData = null;
				webDataByte = null;
				binData = null;
				errorMessage = null;
				exceptionData = null;
				checklist = null;
			}
		} catch (InterruptedException iex) { // Close Gracefully When
												// Interrupt/Terminated
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | SQLException
				| URISyntaxException ex) {
			// Storage and URI errors end the loop; they are logged with their stack.
			BotBase.logger.error("BotWebThread: " + ex.toString() + " "
					+ BotWebThread.getExceptionStack(ex));
		} catch (Exception e) {
			BotBase.logger.error("BotWebThread: " + e.toString() + " "
					+ BotWebThread.getExceptionStack(e));
		}
	}
}
