/*
 * Builds an OnlineStickerAdapter from StickerItems whose first argument is a thumbnail URL. It
 * reads back the titles the rows display and the rows the filter keeps. Filtering completes
 * asynchronously, so each filter call is followed by a waitUntil on the count.
 */
package com.online;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Store grid titles come from the listed file name, and the search matches their start. */
@RunWith(RobolectricTestRunner.class)
public class OnlineStickerAdapterTest {

    @Test
    public void titleIsTheNameAfterTheLastUnderscoreAndSearchMatchesItsStart() {
        ArrayList<StickerItem> items = new ArrayList<>();
        // The title is the part after the last underscore, without its extension and with a
        // capital first letter: 5000_my_cats.png gives Cats, so "my" is not part of the title.
        for (String name : new String[]{"5000_my_cats.png", "6000_dogs.png"}) {
            String url = "http://store.example/ThumbData/" + name;
            items.add(new StickerItem(url, "", "", "", ""));
        }
        // The adapter starts empty and is loaded with setItems; the second adapter below gets its
        // items through the constructor instead.
        OnlineStickerAdapter adapter = new OnlineStickerAdapter(AppDriver.app(), new ArrayList<StickerItem>());
        adapter.setItems(items);
        assertEquals(Arrays.asList("Cats", "Dogs"), titles(adapter));

        // "c" keeps only Cats, and "my" keeps nothing, because the search matches the start of the
        // title, not the file name.
        adapter.getFilter().filter("c");
        AppDriver.waitUntil(() -> adapter.getCount() == 1);
        assertEquals(Arrays.asList("Cats"), titles(adapter));
        adapter.getFilter().filter("my");
        AppDriver.waitUntil(() -> adapter.getCount() == 0);
        // An empty query brings back every item.
        adapter.getFilter().filter("");
        AppDriver.waitUntil(() -> adapter.getCount() == 2);

        // The list given to the constructor is searched too.
        OnlineStickerAdapter built = new OnlineStickerAdapter(AppDriver.app(), items);
        built.getFilter().filter("d");
        AppDriver.waitUntil(() -> built.getCount() == 1);
        assertEquals(Arrays.asList("Dogs"), titles(built));
    }

    private static List<String> titles(OnlineStickerAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView is given a null convertView, so each row is inflated fresh; the FrameLayout
            // only serves as a parent ViewGroup.
            titles.add(((TextView) adapter.getView(i, null, new FrameLayout(AppDriver.app())).findViewById(R.id.txttext)).getText().toString());
        }
        return titles;
    }
}
