/*
 * Keeps OkHttp cookies in memory for the life of the jar. It hands each request the matching
 * cookies that have not expired, and stores the cookies from each response. Both methods are
 * synchronized on one shared set, so requests on different threads see the same cookies.
 */
package app.controller;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * In-memory cookie jar; expired cookies are dropped when loading.
 */
class CookieStore implements CookieJar {
    private Set cookies;

    public CookieStore() {
        this.cookies = new HashSet();
    }

    @Override
    public synchronized List loadForRequest(HttpUrl url) {
        List result = new LinkedList();
        for (Iterator i = cookies.iterator(); i.hasNext(); ) {
            Cookie cookie = (Cookie) i.next();

            // Expired cookies are removed through the iterator, which avoids a concurrent
            // modification error, so each load also prunes the set.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                i.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List cookieList) {
        // A new cookie replaces a held one of the same name, domain and path.
        for (Iterator n = cookieList.iterator(); n.hasNext(); ) {
            Cookie cookie = (Cookie) n.next();
            for (Iterator i = cookies.iterator(); i.hasNext(); ) {
                Cookie held = (Cookie) i.next();
                // OkHttp's Cookie equality also compares value and expiry. Without this name,
                // domain and path match, a refreshed cookie would sit beside the old one in the
                // set.
                if (held.name().equals(cookie.name()) && held.domain().equals(cookie.domain()) && held.path().equals(cookie.path())) {
                    i.remove();
                }
            }
        }
        cookies.addAll(cookieList);
    }
}
