package app.controller;

import S1.k_2;
import S1.l_2;
import S1.s_2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * In-memory cookie jar; expired cookies are dropped when loading.
 */
class CookieStore implements l_2 {
    private Set cookies;

    public CookieStore() {
        this.cookies = new HashSet();
    }

    /**
     * Expired cookies are removed while loading; the rest are returned only if they match the url.
     */
    @Override
    public List a(s_2 url) {
        List result = new LinkedList();
        for (Iterator i = cookies.iterator(); i.hasNext(); ) {
            k_2 cookie = (k_2) i.next();

            if (cookie.c() < System.currentTimeMillis()) {
                i.remove();
            } else if (cookie.d(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public void b(s_2 url, List cookieList) {
        // Stored as given; a cookie equal to one already held is not added twice.
        cookies.addAll(cookieList);
    }
}
