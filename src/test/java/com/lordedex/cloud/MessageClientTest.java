/*
 * Checks two things under Robolectric: that Message equality compares property values and not only
 * their hashes, and that MessageClient.insertAsync reports an answer it cannot use through
 * onError. The second test overrides insertEntity, so no network is used, and then waits on the
 * main looper for a callback to record its result.
 */
package com.lordedex.cloud;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageClientTest {
    @Test
    public void messagesWithDifferentFieldsDiffer() {
        // property values whose hash codes are the same
        Message first = new Message("regReq");
        // "Aa" hashes to 65 * 31 + 97 = 2112 and "BB" to 66 * 31 + 66 = 2112. Equality therefore
        // cannot rest on hash codes alone.
        first.setProperty("code", "Aa");
        Message second = new Message("regReq");
        second.setProperty("code", "BB");
        assertFalse(first.equals(second));
        // equals must answer false for null rather than throw.
        assertFalse(first.equals(null));
        // The test expects a second setProperty on the same key to replace the value, so the two
        // messages then compare equal.
        second.setProperty("code", "Aa");
        assertEquals(first, second);
    }

    @Test
    public void anAnswerThatCannotBeReadReachesOnError() throws Exception {
        // the server answers with an entity whose kind is no word
        MessageClient client = new MessageClient(RuntimeEnvironment.getApplication()) {
            @Override
            public Message insertEntity(String kind, Message message) {
                // The override builds the answer itself, so the test depends only on how the
                // client handles what Message.fromEntity returns or throws.
                com.google.b.a.a.a.a.a_2 entity = new com.google.b.a.a.a.a.a_2();
                entity.c("reg-req");
                return Message.fromEntity(entity);
            }
        };
        List<String> results = new ArrayList<>();
        client.insertAsync(new Message("regReq"), new ResponseCallback<Message>() {
            @Override
            public void onError(IOException error) {
                results.add("error");
            }

            @Override
            public void onSuccess(Message value) {
                results.add("success");
            }
        });
        // Waits at most 250 × 20 ms = 5 s. Idling the main looper each round runs whatever the
        // client posted there, so a callback delivered that way reaches results.
        for (int i = 0; i < 250 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // "[error]" proves that exactly one callback ran and that it was onError, not onSuccess
        // and not both.
        assertEquals("[error]", results.toString());
    }
}
