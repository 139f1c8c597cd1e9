/*
 * Callback object that receives the outcome of a token-gathering step. On either outcome it
 * reports to the owner's p_2.d_3 object, then passes the map, the list and the builder's text to
 * the owner's static helper.
 */
package com.ironsource.mediationsdk.adunit.c;

import com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseInterface;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.List;
import java.util.Map;

final class e$3 implements com.ironsource.mediationsdk.bidding.d.a {
    private e d;
    private Map a;
    private StringBuilder b;
    private List c;

    e$3(e owner, Map tokens, StringBuilder idBuilder, List networkNames) {
        this.d = owner;
        this.a = tokens;
        this.b = idBuilder;
        this.c = networkNames;
    }

    @Override
    public final void a(String s) {
        // On the string callback the helper still runs, with whatever the map and builder already
        // hold, possibly nothing.
        this.d.p_2.d_3.a(s);
        e.access$30200(this.d, this.a, this.c, this.b.toString());
    }

    @Override
    public final void a(List<com.ironsource.mediationsdk.utils.g> tokenItems, long time, List<String> fails) {
        this.d.p_2.d_3.a(time);

        // Items whose c() is non-null go into the map under b() and are appended to the builder as
        // a() then b() then a comma, so a()="x" and b()="n" give "xn,". Other items are only
        // reported, with d() and e().
        for (com.ironsource.mediationsdk.utils.g tokenItem : tokenItems) {
            NetworkSettings settings = this.d.l.a(tokenItem.b());
            AdapterBaseInterface adapter = com.ironsource.mediationsdk.c_2.a().a(settings, this.d.l.a);
            Map eventData = this.d.a(settings, adapter);

            if (tokenItem.c() != null) {
                a.put(tokenItem.b(), tokenItem.c());
                b.append(tokenItem.a()).append(tokenItem.b()).append(",");
                this.d.p_2.d_3.a(eventData, tokenItem.d());
            } else {
                this.d.p_2.d_3.a(eventData, tokenItem.d(), tokenItem.e());
            }
        }

        // Each failed name is looked up and reported with the same time value passed to this
        // callback.
        for (String failedName : fails) {
            NetworkSettings s = this.d.l.a(failedName);
            AdapterBaseInterface netAdapter = com.ironsource.mediationsdk.c_2.a().a(s, this.d.l.a);
            Map m = this.d.a(s, netAdapter);
            this.d.p_2.d_3.b(m, time);
        }
        // When any item was added, the text passed on ends with a trailing comma.
        e.access$30200(this.d, a, c, b.toString());
    }
}
