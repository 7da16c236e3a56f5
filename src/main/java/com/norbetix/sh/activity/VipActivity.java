package com.norbetix.sh.activity;

import com.norbetix.sh.network.OkHttp;

import java.io.IOException;

import okhttp3.Response;

/**
 * The VIP products, listed like the call records. The app has no purchase.
 */
public class VipActivity extends DataActivity {
    @Override
    protected Response request() throws IOException {
        return new OkHttp().getProduct(this);
    }

    @Override
    protected String line(Rows.Item item) {
        return item.name + "  " + item.price + "元";
    }
}
