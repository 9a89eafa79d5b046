/*
 * Parses a two-item data array shaped like the server's FAQ answer with Faq.parseFAQS, and checks
 * that each question and answer keeps its position.
 */
package com.galrerel.geeveeapp.db.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    @Test(timeout = 60000)
    public void parsesTheFaqsOfTheServerResponseInOrder() throws Exception {
        JSONObject response = new JSONObject("{\"status\":\"success\",\"data\":["
                + "{\"question\":\"How do I call?\",\"answer\":\"Tap the phone icon.\"},"
                + "{\"question\":\"Is it free?\",\"answer\":\"Calls between friends are.\"}]}");

        // Only the data array is passed; the status field is never read.
        ArrayList<Faq> faqs = Faq.parseFAQS(response.getJSONArray("data"));

        assertEquals(2, faqs.size());
        assertEquals("How do I call?", faqs.get(0).getQuestion());
        assertEquals("Tap the phone icon.", faqs.get(0).getAnswer());
        assertEquals("Is it free?", faqs.get(1).getQuestion());
        assertEquals("Calls between friends are.", faqs.get(1).getAnswer());
    }
}
