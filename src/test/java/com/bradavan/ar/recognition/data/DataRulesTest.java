/*
 * Checks data rules on the plain JVM. A marker's publish window and cache flag decide isPublished
 * and needToSync. Web-API dates convert to and from text at whole-second precision. StringJoiner
 * drops nulls only with IgnoreNullValues. The cloud response envelope counts as a success only
 * when success is true and code is 200.
 */
package com.bradavan.ar.recognition.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.commons.Convert;
import com.bradavan.commons.StringJoiner;
import com.bradavan.net.DownloadResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.util.Date;

/**
 * The rules of the data classes, on the JVM alone.
 */
public class DataRulesTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Publish bounds are offsets from now, so -DAY to DAY spans the present; a null offset leaves
     * that bound unset.
     */
    private static Marker marker(boolean cacheEnabled, Long fromOffset, Long toOffset) {
        Marker m = new Marker();
        m.setCacheEnabled(cacheEnabled);
        long now = System.currentTimeMillis();
        m.setPublishedFrom(fromOffset == null ? null : new Date(now + fromOffset));
        m.setPublishedTo(toOffset == null ? null : new Date(now + toOffset));
        return m;
    }

    @Test
    public void publishWindowDecidesPublishedAndNeedToSync() {
        // Unset bounds count as open, so a marker with neither bound is published, while one
        // starting tomorrow or ended yesterday is not.
        assertTrue(marker(true, null, null).isPublished());
        assertTrue(marker(true, -DAY, DAY).isPublished());
        assertFalse(marker(true, DAY, null).isPublished());
        assertFalse(marker(true, null, -DAY).isPublished());

        // A cached marker inside its window needs no sync, while turning caching off or letting
        // the window end makes it need one.
        assertFalse(marker(true, -DAY, DAY).needToSync());
        assertTrue(marker(false, -DAY, DAY).needToSync());
        assertTrue(marker(true, null, -DAY).needToSync());
    }

    @Test
    public void datesRoundTripInTheWebApiForm() throws Exception {
        String text = "2024-05-06T07:08:09";
        Date date = Convert.JSONDateToJavaDate(text);
        assertEquals(CloudRecognitionService.getDateFromWsDateString(text), date);
        assertEquals(text, Convert.DateToJSONString(date));
        // Truncated to whole seconds because the text form carries none: for example, 123456789 ms
        // becomes 123456000 ms, so the round trip compares equal.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        assertEquals(now, Convert.JSONDateToJavaDate(Convert.DateToJSONString(now)));
        // A null date becomes text that parses back to null.
        assertNull(Convert.JSONDateToJavaDate(Convert.DateToJSONString(null)));
    }

    @Test
    public void joinerLeavesNullsOutOnlyWhenAsked() {
        StringJoiner.StringJoinOption ignore = StringJoiner.StringJoinOption.IgnoreNullValues;
        assertEquals("mfId=m1&pCode=0", StringJoiner.join("&", new String[] {"mfId=m1", null, "pCode=0"}, ignore));
        assertEquals("sceneId=s", StringJoiner.join("&", new String[] {null, "sceneId=s", null}, ignore));
        // All-null input with IgnoreNullValues yields the empty string, with no separator left
        // behind.
        assertEquals("", StringJoiner.join(" and ", new String[3], ignore));
        // Without the option, each null is written as the text null.
        assertEquals("a,null,b", StringJoiner.join(",", new String[] {"a", null, "b"}));
    }

    private static DownloadResponseInfo answer(String result) {
        // Wraps the given result envelope in a body whose data object holds id 1.
        return new DownloadResponseInfo(null, "{\"result\":" + result + ",\"data\":{\"id\":1}}", null);
    }

    @Test
    public void envelopeIsASuccessOnlyWithSuccessAndCode200() throws Exception {
        CloudResponse ok = CloudRecognitionService.processWsApiResponse(answer("{\"success\":true,\"code\":200}"));
        assertTrue(ok.isSuccess());
        // The data object is the whole parsed body, so data.id is read from inside it.
        assertEquals(1, ((JSONObject) ok.getDataObject()).getJSONObject("data").getInt("id"));

        // Success true is not enough: code 404 fails, and its message becomes the error message.
        CloudResponse notFound = CloudRecognitionService.processWsApiResponse(answer("{\"success\":true,\"code\":404,\"message\":\"gone\"}"));
        assertFalse(notFound.isSuccess());
        assertEquals("gone", notFound.getErrorMessage());
        CloudResponse refused = CloudRecognitionService.processWsApiResponse(answer("{\"success\":false,\"code\":200,\"message\":\"no\"}"));
        assertFalse(refused.isSuccess());
        assertEquals("no", refused.getErrorMessage());
        // With no code field, the envelope parse throws JSONException instead of returning a
        // failure.
        assertThrows(JSONException.class, () -> CloudRecognitionService.processWsApiResponse(answer("{\"success\":false,\"message\":\"no\"}")));
        // The request callers turn that into a failed response.
        CloudRecognitionService service = new CloudRecognitionService(new CloudRecognitionInfo(new String[0]), "dev", null);
        assertFalse(service.processGetMarkerResponse(answer("{\"success\":false,\"message\":\"no\"}")).isSuccess());

        // A transport failure gives a failed response whose error message is the exception's
        // message.
        CloudResponse failed = CloudRecognitionService.processWsApiResponse(new DownloadResponseInfo(new IOException("refused")));
        assertFalse(failed.isSuccess());
        assertEquals("refused", failed.getErrorMessage());
    }
}
