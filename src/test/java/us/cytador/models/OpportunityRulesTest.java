/*
 * Checks the model rules behind the opportunity screens: text search and filter matching on
 * Opportunity, the full and waitlist states of Timeslot, whether a waitlisted commitment can still
 * attend, and which commitment mode a slot shows. Every model is built from single-quoted JSON
 * through Gson. Start times are set relative to the current clock, so the time-window cases hold
 * whenever the test runs. The attend test first puts its commitments in the shared SessionStore,
 * and the slots refer to them by commitmentid.
 */
package us.cytador.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import app.data.SessionStore;
import com.google.gson.GsonBuilder;
import app.util.DateFormatter;

/** The rules behind the opportunity list, its filters and the page's links and sashes. */
@RunWith(RobolectricTestRunner.class)
public class OpportunityRulesTest {

    private static <T> T parse(String json, Class<T> type) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json.replace('\'', '"'), type);
    }

    /** An API time the given number of minutes from now. */
    private static String at(int minutes) {
        // The long factor keeps the product from overflowing. With int it would overflow past
        // 35,791 minutes; one day is 1440 × 60000 = 86,400,000 ms.
        return DateFormatter.format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    /**
     * Makes a map with one filter group. Calling it with no ids gives an empty set, which the
     * search test expects to let everything through.
     */
    private static HashMap<String, HashSet<Integer>> filter(String group, Integer... ids) {
        HashMap<String, HashSet<Integer>> filters = new HashMap<>();
        filters.put(group, new HashSet<>(Arrays.asList(ids)));
        return filters;
    }

    /**
     * By default the slot starts a day from now, has all 10 of 10 places taken, has no waitlist
     * and tracks time. The fields argument must start with a comma. The cases rely on a later
     * repeated key, such as start or maxvolunteers, replacing the default.
     */
    private static Timeslot slot(String fields) {
        return parse("{'id':'1','start':'" + at(60 * 24) + "','duration':60,'maxvolunteers':10,'numvolunteers':10,'numwaitlist':0,"
                + "'maxwaitlist':0,'tracktime':1" + fields + "}", Timeslot.class);
    }

    @Test
    public void searchAndFiltersMatchTheirFields() {
        Opportunity o = parse("{'id':'7','name':'River Cleanup','cause':'Outdoors','description':'Bring gloves',"
                + "'category':{'id':2,'name':'Environment'},'institution':{'id':1},'organization':{'id':5}}", Opportunity.class);
        // Matching ignores case and finds substrings. "ENVIRON" hits the category name, "glove"
        // the description, "outdoor" the cause and "river" the name.
        assertTrue(o.hasMatches("ENVIRON") && o.hasMatches("glove") && o.hasMatches("outdoor") && o.hasMatches("river"));
        assertFalse(o.hasMatches("tutor"));

        // A null map and a group with no ids both accept the opportunity.
        assertTrue(o.matchesFilters(null) && o.matchesFilters(filter("categories")));
        // One matching id in a set is enough: category 2 is among {2, 3}, and institution 1
        // matches.
        assertTrue(o.matchesFilters(filter("categories", 2, 3)) && o.matchesFilters(filter("institutions", 1)));
        assertFalse(o.matchesFilters(filter("categories", 3)));
        assertFalse(o.matchesFilters(filter("institutions", 2)));
        assertFalse(o.matchesFilters(filter("organizations", 6)));
        // Once the organization is gone, an organizations filter rejects the opportunity, even for
        // the id it had before.
        o.organization = null;
        assertFalse(o.matchesFilters(filter("organizations", 5)));
    }

    @Test
    public void fullAndWaitlistStatesPickTheLinks() {
        Timeslot ts = slot("");
        assertTrue(ts.isFull());
        assertFalse(ts.isWaitlisted());
        // A commitmentid of 0 counts as none, so the slot stays full. Id 3 means the user already
        // holds a place, so the slot no longer reads as full for them.
        ts.commitmentid = 0;
        assertTrue(ts.isFull());
        ts.commitmentid = 3;
        assertFalse(ts.isFull());

        // A maxvolunteers of 0 means no cap, so 10 sign-ups never fill the slot.
        assertFalse(slot(",'maxvolunteers':0").isFull());
        // With all places taken, an auto waitlist holding 3 of 5 keeps the slot open through the
        // waitlist. At 5 of 5 it is full. A maxwaitlist of 0 is unlimited, so 50 entries still
        // leave it waitlisted.
        Timeslot auto = slot(",'waitlist':'auto','maxwaitlist':5,'numwaitlist':3");
        assertFalse(auto.isFull());
        assertTrue(auto.isWaitlisted());
        assertTrue(slot(",'waitlist':'auto','maxwaitlist':5,'numwaitlist':5").isFull());
        assertTrue(slot(",'waitlist':'auto','maxwaitlist':0,'numwaitlist':50").isWaitlisted());
        // an admin list with entries takes new sign-ups even while there is room; an auto list does not
        assertTrue(slot(",'numvolunteers':2,'waitlist':'admin','numwaitlist':1").isWaitlisted());
        assertFalse(slot(",'numvolunteers':2,'waitlist':'auto','numwaitlist':1").isWaitlisted());
    }

    @Test
    public void waitlistedCommitmentCanAttendWhenANotifyListHasRoom() {
        // Commitment 41 is waitlisted and a day ahead. Commitment 42 started three hours ago and
        // lasted one hour, so it is over. Commitment 43 is already signed up.
        SessionStore.instance.addCommitment(parse("{'id':41,'attendance':'waitlisted','start':'" + at(60 * 24) + "','duration':60}", Commitment.class));
        SessionStore.instance.addCommitment(parse("{'id':42,'attendance':'waitlisted','start':'" + at(-180) + "','duration':60}", Commitment.class));
        SessionStore.instance.addCommitment(parse("{'id':43,'attendance':'signedup','start':'" + at(60 * 24) + "','duration':60}", Commitment.class));
        // A notify list with one free place (9 of 10) lets the waitlisted commitment attend. With
        // no place free, or with an auto list, it cannot. With no waitlist type given, it can.
        assertTrue(slot(",'commitmentid':41,'numvolunteers':9,'waitlist':'notify','numwaitlist':1").waitlistedCommitmentCanAttend());
        assertFalse(slot(",'commitmentid':41,'waitlist':'notify','numwaitlist':1").waitlistedCommitmentCanAttend());
        assertFalse(slot(",'commitmentid':41,'numvolunteers':9,'waitlist':'auto','numwaitlist':1").waitlistedCommitmentCanAttend());
        assertTrue(slot(",'commitmentid':41,'numvolunteers':9").waitlistedCommitmentCanAttend());
        // An ended commitment and a signed-up one both give false, even with a place free.
        assertFalse(slot(",'commitmentid':42,'numvolunteers':9,'waitlist':'notify','numwaitlist':1").waitlistedCommitmentCanAttend());
        assertFalse(slot(",'commitmentid':43,'numvolunteers':9").waitlistedCommitmentCanAttend());
    }

    @Test
    public void commitmentModeFollowsAttendanceAndTheCheckInWindow() {
        // The "now" slot started 10 minutes ago and "ended" 2 hours ago, both lasting 60 minutes.
        // "untracked" has ended too but has tracktime 0, so it still offers check-in rather than
        // time logging.
        Timeslot future = slot("");
        Timeslot now = slot(",'start':'" + at(-10) + "'");
        Timeslot ended = slot(",'start':'" + at(-120) + "'");
        Timeslot untracked = slot(",'start':'" + at(-120) + "','tracktime':0");
        assertEquals(Timeslot.COMMITMENTMODE_NONE, future.getCommitmentMode(null));
        assertEquals(Timeslot.COMMITMENTMODE_SIGNEDUP, future.getCommitmentMode(commitment("'attendance':'signedup'")));
        assertEquals(Timeslot.COMMITMENTMODE_WAITLISTED, now.getCommitmentMode(commitment("'attendance':'waitlisted'")));
        assertEquals(Timeslot.COMMITMENTMODE_VALIDATED, now.getCommitmentMode(commitment("'attendance':'validated'")));
        // ispast set to 1 gives PAST even on a slot that has not started.
        assertEquals(Timeslot.COMMITMENTMODE_PAST, future.getCommitmentMode(commitment("'attendance':'recorded','ispast':1")));
        assertEquals(Timeslot.COMMITMENTMODE_CHECKIN, now.getCommitmentMode(commitment("'attendance':'signedup'")));
        // A recorded check-in turns the check-in mode into check-out.
        assertEquals(Timeslot.COMMITMENTMODE_CHECKOUT, now.getCommitmentMode(commitment("'attendance':'signedup','checkin':'" + at(-5) + "'")));
        assertEquals(Timeslot.COMMITMENTMODE_LOGTIME, ended.getCommitmentMode(commitment("'attendance':'signedup'")));
        assertEquals(Timeslot.COMMITMENTMODE_CHECKIN, untracked.getCommitmentMode(commitment("'attendance':'signedup'")));
        // On an ended slot a recorded commitment offers validation when novkey is 0, and shows as
        // recorded when it is 1.
        assertEquals(Timeslot.COMMITMENTMODE_VALIDATE, ended.getCommitmentMode(commitment("'attendance':'recorded','novkey':0")));
        assertEquals(Timeslot.COMMITMENTMODE_RECORDED, ended.getCommitmentMode(commitment("'attendance':'recorded','novkey':1")));
    }

    /**
     * Each commitment gets id 50 and ispast 0 unless fields repeats those keys.
     */
    private static Commitment commitment(String fields) {
        return parse("{'id':50,'ispast':0," + fields + "}", Commitment.class);
    }
}
