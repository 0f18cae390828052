package com.eltarel.apikey;

import android.content.Context;

/**
 * Stand-in for the maker's API-key service, which is not part of this code: it refuses every
 * key. No key, setting or date makes it accept.
 */
public class ApiKeyService {
    public static boolean isValid(Context context, String apiKey) {
        return false;
    }
}
