/*
 * Runs a two-step Wikipedia lookup off the main thread and passes the outcome to a listener.
 * startSearch records the task in two static maps, one keyed by listener and one by task, then
 * executes it. doInBackground calls runSearch, which fetches opensearch title suggestions, makes a
 * result for each of up to twenty titles, then fetches the lead section of those pages and fills
 * each result's URL and cleaned text. onPostExecute passes the Boolean to deliverResult, which
 * calls onError or onResults only if the task is still registered. cleanWikiText relies on
 * stripDelimited to cut templates, tables, link targets, comments and tags out of the wiki markup.
 */
package com.mibetia.dict.wiki;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class WikiSearchTask extends AsyncTask {
	private static final String TAG = WikiSearchTask.class.getName();
	
	/**
	 * Two maps kept in step, listener to its latest task and task to listener; startSearch and
	 * deliverResult change them only while holding the lock on pendingByListener.
	 */
	private static Map<WikiSearchListener, WikiSearchTask> pendingByListener = new HashMap<WikiSearchTask.WikiSearchListener, WikiSearchTask>();
	private static Map<WikiSearchTask, WikiSearchListener> listenerByTask = new HashMap<WikiSearchTask, WikiSearchTask.WikiSearchListener>();
	
	private ArrayList<WikiSearchResult> results;
	private Exception error;
	private String languageCode;
	private int languageIndex;
	private String query;
	private HttpClient httpClient;
	/**
	 * Language codes used as the Wikipedia host prefix, indexed by languageIndex; filled from
	 * string resources once when the class loads, so only indexes 0 and 1 are valid.
	 */
	private static String[] languages = new String[2];
	
	static {
		languages[0] = StaticContextApplication.getInstance().getString(R.string.lang0);
		languages[1] = StaticContextApplication.getInstance().getString(R.string.lang1);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runSearch((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		deliverResult((Boolean) result);
	}

	public static void startSearch(WikiSearchListener listener, String query, int languageIndex) {
		synchronized (pendingByListener) {
			WikiSearchTask task = new WikiSearchTask(query, languages[languageIndex], languageIndex);
			
			pendingByListener.put(listener, task);
			listenerByTask.put(task, listener);
			
			// The task is registered before it runs, so deliverResult, called later on the main
			// thread, finds it in listenerByTask.
			task.execute(new String[0]);
		}
	}

	public WikiSearchTask(String query, String languageCode, int languageIndex) {
		this.languageCode = languageCode;
		this.languageIndex = languageIndex;
		this.query = query;
		httpClient = new DefaultHttpClient();
	}

	/**
	 * Returns TRUE when both requests and all parsing succeed; any exception is logged, kept in
	 * error and turns the result to FALSE. For code "en" and query "red fox" the first URL ends in
	 * search=red%20fox&format=json.
	 */
	protected Boolean runSearch(String... params) {
		Boolean result = Boolean.TRUE;
		String apiUrlOpensearchTemplate = "http://%s.wikipedia.org/w/api.php?action=opensearch&search=%s&format=json";
		try {
			String apiUrl = String.format(apiUrlOpensearchTemplate, languageCode, Uri.encode(query)); 
			String apiOpenSearchResult = fetchUrl(apiUrl);

			JSONArray data = new JSONArray(apiOpenSearchResult);

			// An opensearch reply is a JSON array whose element at index 1 is the array of
			// suggested titles.
			String titlesList = buildTitleList(data.getJSONArray(1));
			
			String apiUrlArticlesTemplate = "http://%s.wikipedia.org/w/api.php?action=query&titles=%s&prop=revisions&rvprop=content&rvsection=0&format=json";
			
			// All titles go in one request, joined by "|" (encoded as %7C), so one query returns
			// every page.
			apiUrl = String.format(apiUrlArticlesTemplate, languageCode, Uri.encode(titlesList)); 
			String apiQueryResult = fetchUrl(apiUrl);

			// The pages object is keyed by page id; parsePages skips its work when it is null.
			JSONObject pages = new JSONObject(apiQueryResult).optJSONObject("query");
			pages = pages.optJSONObject("pages");
			parsePages(pages);

		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
			error = e;
			result = Boolean.FALSE;
		}
		
		return result;
	}

	/**
	 * Reads the whole response body byte by byte into a growing buffer and decodes it as UTF-8.
	 * Any failure is logged with the URL and rethrown, so runSearch records it as the task's
	 * error.
	 */
	private String fetchUrl(String url) throws IOException {
		String data = "";
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Content-Type", "application/json;charset=utf-8");
			HttpResponse httpResponse = httpClient.execute(httpGet);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(httpResponse.getEntity().getContent(), 1024);
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			int current = 0;
			while (true) {
				current = bufferedInputStream.read();
				if (current == -1) {
					break;
				}
				baf.append((byte) current);
			}
			bufferedInputStream.close();
			data = new String(baf.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.e(getClass().getName(), "URL: " + url + ", Message: " + e.getMessage(), e);
			throw e;
		}
		
		return data;
	}
	
	/**
	 * Delivers at most once: the task is removed from both maps before the listener is called, and
	 * a task no longer in listenerByTask delivers nothing. The listener runs while the lock is
	 * held.
	 */
	protected void deliverResult(Boolean result) {
		synchronized (pendingByListener) {
			if (listenerByTask.containsKey(this)) {
				WikiSearchListener listener = listenerByTask.remove(this);
				pendingByListener.remove(listener);

				if (error != null) {
					listener.onError(error);
				} else {
					listener.onResults(results, languageIndex);
				}
			}
		}
	}
	
	/**
	 * Resets results and makes one result per title, at most 20: 25 suggestions give count 20.
	 * ["Cat","Catalan"] returns "Cat|Catalan"; an empty array returns null.
	 */
	private String buildTitleList(JSONArray jsonArray) {
		results = new ArrayList<WikiSearchResult>();
		int count = jsonArray.length() > 20 ? 20 : jsonArray.length();
		String result = null;
		String title;
		WikiSearchResult searchResult;
		for (int i = 0; i < count; i++) {
			title = jsonArray.optString(i);
			result = (result == null ? title : result + "|" + title);
			
			searchResult = new WikiSearchResult();
			searchResult.setTitle(title);
			searchResult.setLanguageIndex(languageIndex);
			this.results.add(searchResult);
		}

		return result;
	}

	private void parsePages(JSONObject data) {
		if(data != null) {
			Iterator<String> keys = data.keys();
			
			String key;
			JSONObject jsonObject;
			
			while(keys.hasNext()) {
				key = keys.next();
				jsonObject = data.optJSONObject(key);
				if(jsonObject != null) {
					parsePage(jsonObject);
				}
			}
		}
	}

	private void parsePage(JSONObject jsonObject) {
		String title = jsonObject.optString("title");
		for(WikiSearchResult result : results) {
			if (result.getTitle().equalsIgnoreCase(title)) {
				result.setUrl(String.format("http://%s.m.wikipedia.org/wiki/%s", languages[languageIndex], result.getTitle().replace("/", "%2F")));
				
				JSONArray jsonArray = jsonObject.optJSONArray("revisions");
				if(jsonArray != null && jsonArray.length() > 0) {
					jsonObject = jsonArray.optJSONObject(0);
					if(jsonObject != null) {
						result.setText(cleanWikiText(jsonObject.optString("*")));
					}
				}
			}
		}
	}
	
	/**
	 * Deletes each span from startMarker through its closing endMarker, skipping end markers that
	 * close nested openings. For "a{{b{{c}}d}}e" with "{{", "{{" and "}}": the first "}}" is at 7,
	 * but a nested "{{" at 4 comes before it, so the search moves on from 7, finds "}}" at 10 with
	 * no nested opener before it, and deletes indexes 1 to 11, giving "ae". With no end marker
	 * left, the text is returned as it stands; an empty startMarker changes nothing.
	 */
	private String stripDelimited(String startMarker, String nestedStartMarker, String endMarker, String input) {
		StringBuilder sb = new StringBuilder(input);
		
		int start = sb.indexOf(startMarker);
 		int startLength = startMarker.length();
		int endLength = endMarker.length();
		int nestedStartLength = nestedStartMarker.length();
		
		while(start != -1 && startLength != 0) {
			int searchPos = start;

			while (true) {
				int end = sb.indexOf(endMarker, searchPos + startLength);
				if (end == -1) {
					return sb.toString();
				}

				int nested = sb.indexOf(nestedStartMarker, searchPos + startLength);
				if (nested > end) {
					nested = -1;
				}
				
				if (nested <= 0) {
					sb.delete(start, end + endLength);
					break;
				}

				searchPos = end;
				startLength = endLength;
			}
			
			start = sb.indexOf(startMarker);
			startLength = startMarker.length();
		}
		
		return sb.toString();
	}

	/**
	 * Returns "" for null. File and image links are removed whole before the generic "[[" pass,
	 * which cuts only from "[[" to the next "|": "[[Felis catus|cat]]" becomes "cat]]", and the
	 * later "]]" replace leaves "cat". "()" is dropped afterwards to remove parentheses left empty
	 * by the stripping.
	 */
	private String cleanWikiText(String input) {
		if (input == null) {
			return "";
		}

		input = new String(input)
				.replace("#REDIRECT", "See")
				.replace("#\ufffdTIR\ufffdNY\ufffdT\ufffdS", "See")
				.replace("''", "")
				.replace("===", "")
				.replace("==", "")
				.replace("\n", "")
				.replace("\r", "");

		input = stripDelimited("{|", "{{", "|}", input);
		input = stripDelimited("{{", "{{", "}}", input);
		input = stripDelimited("[[File:", "[[", "]]", input);
		input = stripDelimited("[[Image:", "[[", "]]", input);
		input = stripDelimited("[[", "[[", "|", input);
		input = stripDelimited("<!--", "<!--", "-->", input);
		input = stripDelimited("<", "<", ">", input);

		input = input.replace("[[", "")
				.replace("]]", "")
				.replace("()", "");

		input = stripDelimited("[", "[", "]", input);

		input = input.trim();
		
		return input;
	}

	/**
	 * onResults gets the search's languageIndex; a result whose title matched no returned page
	 * keeps no URL or text.
	 */
	public interface WikiSearchListener {
		void onResults(List<WikiSearchResult> results, int languageIndex);
		void onError(Exception exception);
	}

	public enum WikiSource {
		Wikipedia
	}
}
