/*
 * Checks the DataUtils parsers and helpers against fixed JSON strings and against pages served by
 * the portal server that the base class exposes as portal. Several tests write static fields
 * first, because getType reads its URL from DataUtils.searchCategUrl and getDatas writes
 * SearchActivity.maxpage.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.welnonex.pdac.activity.SearchActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import test.pinnedheaderlistview.demo.ItemEntity;

public class DataUtilsTest extends AppTestBase {

    @Test
    public void newsParserKeepsRowsWithBadDatesAndStopsAtARowWithoutSubject() {
        // There are four rows: a well-formed one, one with an unparseable date, one without
        // msg_subject, and another well-formed one. Only the first two come back, so parsing ends
        // at the row without a subject rather than skipping it.
        List<Map> news = DataUtils.getNews("{\"rows\":["
                + "{\"msg_id\":7,\"createdate\":\"2023-05-04 08:00:00\",\"msg_subject\":\"A\"},"
                + "{\"msg_id\":8,\"createdate\":\"soon\",\"msg_subject\":\"B\",\"msg_body\":\"<b>b</b>\"},"
                + "{\"msg_id\":9,\"createdate\":\"2023-05-04 08:00:00\"},"
                + "{\"msg_id\":10,\"createdate\":\"2023-05-04 08:00:00\",\"msg_subject\":\"D\"}]}");
        assertEquals(2, news.size());
        // A parsable createdate adds two derived keys, one in day-month form and one in
        // day-month-year form. A missing msg_body becomes an empty string.
        assertEquals("04-05", news.get(0).get("createdate1"));
        assertEquals("04-05-2023", news.get(0).get("createdate2"));
        assertEquals("", news.get(0).get("msg_body"));
        // The row with the unparseable date is kept, but it gets no derived date keys.
        assertFalse(news.get(1).containsKey("createdate1"));
        // The asked id "008" is expected to select the row whose msg_id is 8.
        assertEquals("B", DataUtils.getNewsByMsgId("008", "{\"rows\":[{\"msg_id\":7,\"createdate\":\"\",\"msg_subject\":\"A\"},"
                + "{\"msg_id\":8,\"createdate\":\"\",\"msg_subject\":\"B\"}]}").get("msg_subject"));
    }

    @Test
    public void adAndVideoParsersSkipTheHeaderRowAndBlankRows() {
        // The row with id 0 and the row whose url is only a space are both dropped, which leaves
        // only the id 2 row.
        List<Map> ads = DataUtils.getAds("{\"rows\":[{\"id\":0,\"url\":\"u0\",\"subpicurl\":\"p0\"},"
                + "{\"id\":1,\"url\":\" \",\"subpicurl\":\"p1\"},{\"id\":2,\"url\":\"u2\",\"subpicurl\":\"p2\"}]}");
        assertEquals(1, ads.size());
        assertEquals("u2", ads.get(0).get("url"));
        // The empty first row is skipped. The second argument picks which field lands in "url":
        // "p" takes p_url and "c" takes url.
        String videos = "{\"rows\":[{},{\"id\":\"5\",\"url\":\"c5\",\"p_url\":\"p5\",\"subpicurl\":\"i5\"}]}";
        assertEquals("p5", ((Map) DataUtils._getVideos(videos, "p").get(0)).get("url"));
        assertEquals("c5", ((Map) DataUtils._getVideos(videos, "c").get(0)).get("url"));
    }

    @Test
    public void stylesTypesAndAgenciesComeInTheAskedLanguage() {
        // The one-argument form gives maps of id and name. The two-argument form, given a category
        // URL with langsel=P, gives only the names.
        List styles = DataUtils.getType("1");
        assertEquals("1", ((Map) styles.get(0)).get("id"));
        assertEquals("Cursos de Formação Contínua", ((Map) styles.get(0)).get("name"));
        assertEquals(Arrays.asList("Línguas e Cultura", "Tecnologias de Informação", "Competências Profissionais"),
                DataUtils.getType(DataUtils.allCategoryUrl + "1&langsel=P", "1"));
        // With langsel=C the agencies come back as ItemEntity items with Chinese titles.
        List agencies = DataUtils.getAllAgency(DataUtils.allAgencyUrl + "1&tname=&langsel=C", "0");
        assertEquals("語言及文化", ((ItemEntity) agencies.get(0)).getTitle());

        // When getType is pointed at a page the portal does not serve, it returns null rather than
        // an empty list.
        DataUtils.searchCategUrl = portal.baseUrl() + "/no-such-page?langsel=";
        assertNull(DataUtils.getType("0"));
    }

    @Test
    public void coursesAreFetchedByTrainingNumberWithTheirDatesReformatted() {
        // maxpage is static and written by getDatas, so it is zeroed first to see the value this
        // call sets.
        SearchActivity.maxpage = 0;
        // Each training number is fetched from the portal, and the real start date comes back in
        // day/month/year form.
        List<Map> courses = DataUtils.getDatas(Arrays.asList("C2021-0007", "E2023-0002"));
        assertEquals(2, courses.size());
        assertEquals("13/03/2021", courses.get(0).get("start_date_real"));
        assertEquals("普通話水平測試", courses.get(1).get("training_name"));
        assertEquals(1, SearchActivity.maxpage);
        // The String form parses a rows document directly, and a row holding only training_no
        // yields no course.
        assertTrue(DataUtils.getDatas("{\"rows\":[{\"training_no\":\"x\"}]}").isEmpty());
    }

    @Test
    public void favoritesToggleAndMatchWholeNumbersOnly() {
        // addMake toggles. It returns true when it stores a number, and false when the number was
        // already stored, in which case it removes it instead.
        assertTrue(DataUtils.addMake("C12", app()));
        assertTrue(DataUtils.addMake("C5", app()));
        assertTrue(DataUtils.isMake("C12", app()));
        // "C1" is a prefix of the stored "C12", yet it does not match.
        assertFalse(DataUtils.isMake("C1", app()));
        assertFalse(DataUtils.addMake("C12", app()));
        assertFalse(DataUtils.isMake("C12", app()));
        assertEquals(Arrays.asList("C5"), DataUtils.getAllMake(app()));
    }

    @Test
    public void mainPrintsTheIdsInOrder() {
        // System.out is swapped for a buffer so main's output can be read. It is restored in
        // finally, even if main throws, so later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            DataUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("set = [1, 2, 3, 4, 5]"));
    }
}
