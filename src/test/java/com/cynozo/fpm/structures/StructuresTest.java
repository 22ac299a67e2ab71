/*
 * Checks the value classes and date parsing against small hand-built inputs: the liking-friend
 * container, the padded counter, Post and Photo read from Graph-style JSON, and
 * Utils.stringToDate.
 */
package com.cynozo.fpm.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cynozo.fpm.utilities.Utils;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

public class StructuresTest {

    @Test
    public void bestFriendIsTheOneCountedMostByIdAndNoneWhenEmpty() {
        LikingFriendsContainer container = new LikingFriendsContainer();
        // An empty container gives null for the best friend instead of throwing.
        assertNull(container.getBestFriend());
        container.add(new LikingFriend("1", "Ann"));
        container.add(new LikingFriend("2", "Bob"));
        // This second entry with id 2 counts toward the first one, but its different name is not
        // kept, as the name check below shows.
        container.add(new LikingFriend("2", "Bob again"));
        container.add(new LikingFriend("3", "Cy"));
        LikingFriend best = container.getBestFriend();
        assertEquals("Bob", best.getName());
        assertEquals(2, best.getLikesCount());
        // clear() has to reset the counts as well, so the best friend is null again.
        container.clear();
        assertNull(container.getBestFriend());
    }

    @Test
    public void coolCounterCarriesIntoSevenDigits() {
        MyCoolCounter counter = new MyCoolCounter();
        // The first value is 888, padded with zeros to seven characters.
        assertEquals("0000888", counter.getValue(1));
        // 888 again: 8 + 8 carries into the tens, 8 + 8 + 1 into the hundreds, one into thousands
        assertEquals("0001768", counter.getValue(1));
    }

    @Test
    public void postReadsTagsPlaceSharesPhotosAndReactions() throws Exception {
        // Each of the three subattachments carries media.image, so they count as three photos. The
        // reactions figure is read from summary.total_count, not by counting a list.
        Post post = new Post(new JSONObject("{id: 'p', created_time: '2016-12-28T18:01:00+0000',"
                + " message_tags: [{name: 'Ann'}, {name: 'Bob'}],"
                + " place: {name: 'Cafe', location: {city: 'Rome', country: 'Italy'}},"
                + " shares: {count: 4}, reactions: {summary: {total_count: 7}},"
                + " attachments: {data: [{subattachments: {data: [{media: {image: {}}}, {media: {image: {}}}, {media: {image: {}}}]}}]}}"));
        assertEquals("Ann, Bob", post.getMessage_tags());
        assertEquals("Cafe; Rome, Italy", post.getPlace());
        assertEquals(4, post.getShares());
        assertEquals(3, post.getNumberOfPhotos());
        assertEquals(7, post.getNumReactions());

        // A place with only a name, and tags without names, both give null rather than partial
        // text. Missing shares and attachments give zero.
        Post bare = new Post(new JSONObject("{id: 'q', place: {name: 'Home'}, message_tags: [{id: '1'}]}"));
        assertNull(bare.getPlace());
        assertNull(bare.getMessage_tags());
        assertEquals(0, bare.getShares());
        assertEquals(0, bare.getNumberOfPhotos());
    }

    @Test
    public void photoReadsTagsPlaceAndTheFirstTallestImage() throws Exception {
        Photo photo = new Photo(new JSONObject("{id: 'f', tags: {data: [{name: 'Ann'}, {name: 'Bob'}]},"
                + " place: {name: 'Market', location: {city: 'Lisbon', country: 'Portugal'}},"
                + " images: [{height: 320, source: 'small'}, {height: 720, source: 'first'}, {height: 720, source: 'second'}],"
                + " reactions: {summary: {total_count: 5}}}"));
        assertEquals("Ann, Bob", photo.getTags());
        assertEquals("Market; Lisbon, Portugal", photo.getPlace());
        // Two images tie at height 720. The first of them wins, and the shorter one is never
        // picked.
        assertEquals("first", photo.getPicture());
        assertEquals(5, photo.getNumReactions());
        assertNull(new Photo(new JSONObject("{id: 'g'}")).getTags());
    }

    @Test
    public void datesAreReadInGraphsFormAndInDateToString() {
        Date graph = Utils.stringToDate("2016-12-28T18:01:00+0000");
        // The +0000 offset fixes the instant, so this millisecond value holds whatever the default
        // time zone is.
        assertEquals(1482948060000L, graph.getTime());
        // Date.toString drops milliseconds, but the parsed value has none, so the round trip gives
        // an equal Date.
        assertEquals(graph, Utils.stringToDate(graph.toString()));
        // Text that cannot be parsed gives null, not an exception.
        assertNull(Utils.stringToDate("yesterday"));
    }
}
