/*
 * Shows that the user, ip, locale and db space stored by ThreadCenter belong to the calling
 * thread: a new thread sees null values and debug false, and unload clears the values on the
 * current thread.
 */
package drarefen.sys;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ThreadCenterTest {

    @Test
    void valuesBelongToTheirThread() throws Exception {
        ThreadCenter.setUser("amy");
        ThreadCenter.setIp("127.0.0.1");
        ThreadCenter.setLocale("en");
        ThreadCenter.setDbSpace("pg");
        AtomicReference<String> other = new AtomicReference<>("unset");
        Thread t = new Thread(() -> other.set(ThreadCenter.getUser() + "/" + ThreadCenter.getDbSpace() + "/" + ThreadCenter.getDebug()));
        t.start();
        // Joining before reading other makes the new thread's write visible here.
        t.join();
        assertEquals("null/null/false", other.get());
        assertEquals("amy", ThreadCenter.getUser());
        assertEquals("127.0.0.1", ThreadCenter.getIp());
        assertEquals("en", ThreadCenter.getLocale());
        new ThreadCenter().unload();
        assertNull(ThreadCenter.getUser());
        assertNull(ThreadCenter.getDbSpace());
    }
}
