/*
 * Immutable question and answer pair, plus a static parser that builds a list of them from a JSON
 * array.
 */
package com.galrerel.geeveeapp.db.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A question and its answer from GET /customer_service/faqs.json.
 */
public class Faq {

	private String question;
	private String answer;

	public Faq(String question, String answer) {
		this.question = question;
		this.answer = answer;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}

	/**
	 * Parses the "data" array of the response, whose items are {"question": ..., "answer": ...},
	 * keeping the server's order. Items that are not objects are skipped, and a missing key reads
	 * as "".
	 */
	public static ArrayList<Faq> parseFAQS(JSONArray data) {
		// An empty array yields an empty list rather than null, while a null argument throws
		// NullPointerException at data.length().
		ArrayList<Faq> faqs = new ArrayList<Faq>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.optJSONObject(i);
			if (o == null) {
				continue;
			}
			// Duplicate items are kept as separate entries.
			faqs.add(new Faq(o.optString("question"), o.optString("answer")));
		}
		return faqs;
	}
}
