/*
 * Runs each report plug-in through ReportHost.run with a class name and field arguments, then
 * checks lines of the printed output: preset values, combo items, cleared selections, pick-list
 * filters, columns, rows and bars. The last tests call InsQuaRptData, ChartUtil and
 * ProductInspectHelper directly, on rows built here. Expected text follows run's exact print
 * format, such as "row: " lines holding visible columns only.
 */
package kd.qmc.qcqs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.qmc.qcqs.business.ProductInspectHelper;
import kd.qmc.qcqs.business.data.InsQuaRptData;
import kd.qmc.qcqs.common.chart.ChartUtil;
import org.junit.jupiter.api.Test;

/** Each report job through the plug-ins as the example host joins them, then the rules they rest on. */
class ReportJobsTest {

    private static final String RPT = "kd.qmc.qcqs.formplugin.rpt.";

    /**
     * ReportHost is in the unnamed package, which a named package cannot import, so it is loaded
     * by name. The (Object) cast makes args a single String[] argument instead of spreading it
     * over invoke's varargs.
     */
    private static String run(String... args) throws Exception {
        return (String) Class.forName("ReportHost").getMethod("run", String[].class).invoke(null, (Object) args);
    }

    /**
     * Opening alone must preset the biztype ids, and for the manufacturing report the seven
     * counttype items.
     */
    @Test
    void openingPresetsBiztypeAndManufacturingCombos() throws Exception {
        assertTrue(run(RPT + "InsQuaRptPlugin").contains("value biztype: [959929179238017024, 959929527046481920]"));
        String manu = run(RPT + "manu.InsBadDealManuRptPlugin");
        assertTrue(manu.contains("value biztype: [960042976074041344]"));
        assertTrue(manu.contains("items counttype: [1=不良问题分类, 2=不良处理方式, 3=工作中心, 4=物料, 5=生产车间, 6=工序, 7=生产部门]"));
    }

    /**
     * Changing org from 101 to 102 must empty the dependent selections; setting 101 again counts
     * as no change and keeps supsearch at [7].
     */
    @Test
    void orgChangeClearsDependentSelectionsOnlyWhenChanged() throws Exception {
        assertTrue(run(RPT + "InsBadDealRptPlugin", "org=101", "supsearch=7", "org=102").contains("value supsearch: []"));
        assertTrue(run(RPT + "InsBadDealRptPlugin", "org=101", "supsearch=7", "org=101").contains("value supsearch: [7]"));
        String manu = run(RPT + "manu.InsQuaManuRptPlugin", "org=101", "centersearch=95", "oproperationsearch=61", "org=102");
        assertTrue(manu.contains("value centersearch: []") && manu.contains("value oproperationsearch: []"));
    }

    /**
     * Without an org, the supplier picker gets no filter, printed as "null"; the biztype picker is
     * limited to the report's bill form.
     */
    @Test
    void pickListsAreLimitedToTheChosenOrgs() throws Exception {
        assertTrue(run(RPT + "InsBadDealRptPlugin", "org=101,102", "f7=supsearch")
                .contains("f7 supsearch: createorg = 101 or createorg = 102"));
        assertTrue(run(RPT + "InsBadDealRptPlugin", "f7=supsearch").contains("f7 supsearch: null"));
        assertTrue(run(RPT + "manu.InsQuaManuRptPlugin", "f7=biztype").contains("f7 biztype: billformid = qcpp_manuinspec"));
    }

    @Test
    void manufacturingPassRatePickersAreFiltered() throws Exception {
        String out = run(RPT + "manu.InsQuaManuRptPlugin", "org=101", "f7=centersearch", "f7=productionsearch", "f7=oprworkshopsearch");
        for (String field : new String[]{"centersearch", "productionsearch", "oprworkshopsearch"}) {
            assertTrue(out.contains("f7 " + field + ": createorg in [101] or ctrlstrategy = 5"), field);
        }
    }

    /**
     * Both problem classes sum to 7. With counttype "4", modelnum prints empty because its
     * dimension pair has an empty source field.
     */
    @Test
    void incomingDefectReportSumsPerDimension() throws Exception {
        String out = run(RPT + "InsBadDealRptPlugin", "org=101,102", "counttype=1");
        assertTrue(out.contains("columns: unquaprobno,unquaprobname,unquaqty\nrow: P01,Scratch,7\nrow: P02,Crack,7\n"), out);
        assertTrue(out.contains("bar: P01 | Scratch | 7"));
        String supplier = run(RPT + "InsBadDealRptPlugin", "org=101,102", "counttype=4", "supsearch=8");
        assertTrue(supplier.contains("columns: materialno,materialname,baseunit,modelnum,unquaqty\nrow: M02,Nut,42,,2\nrow: M01,Bolt,41,,4\n"), supplier);
    }

    /**
     * counttype "6" with one chosen operation gives a single O02 row; the baseunit column still
     * shows, empty.
     */
    @Test
    void otherDefectReportsUseTheirParty() throws Exception {
        assertTrue(run(RPT + "invbal.InsBadDealInvbalRptPlugin", "org=101,102", "counttype=3")
                .contains("columns: warehouseno,warehousename,unquaqty\nrow: WH1,Warehouse One,8\nrow: WH2,Warehouse Two,6\n"));
        assertTrue(run(RPT + "sale.InsBadDealSaleRptPlugin", "org=101,102", "counttype=3").contains("bar: C01 | Customer One | 8"));
        String manu = run(RPT + "manu.InsBadDealManuRptPlugin", "org=101,102", "counttype=6", "oproperationsearch=62");
        assertTrue(manu.contains("columns: baseunit,oproperationno,oproperationname,unquaqty\nrow: ,O02,Welding,5\n"), manu);
    }

    /**
     * Rates are quaqty / insqty x 100 rounded half up: 27/30 gives 90.00 and 5/5 gives 100.00.
     * With no code chosen, every row falls into one group, so 37/45 = 82.222... gives 82.22; 23/30
     * gives 76.67.
     */
    @Test
    void incomingPassRateReportGroupsByChosenCodes() throws Exception {
        String out = run(RPT + "InsQuaRptPlugin", "org=101,102", "mulcounttype=2");
        assertTrue(out.contains("columns: rptyear,rptmonth,insqtystr,quaqtystr,unquaqtystr,quarate\n"
                + "row: 2026,2026-01,30,27,3,90.00\nrow: 2026,2026-02,10,5,5,50.00\nrow: 2025,2025-12,5,5,0,100.00\n"), out);
        assertTrue(out.contains("bar: 2026 2026-01 | 2026 2026-01 | 90.00"));
        assertTrue(run(RPT + "InsQuaRptPlugin", "org=101,102").contains("row: 45,37,8,82.22\n"));
        String groups = run(RPT + "InsQuaRptPlugin", "org=101,102", "matgrp=303", "mulcounttype=6");
        assertTrue(groups.contains("row: G03,Steel,15,14,1,93.33\nrow: G02,Parts,30,23,7,76.67\n"), groups);
    }

    /**
     * Code 12 is the manufacturing report's oprworkshop dimension: 14/20 gives 70.00 and 23/25
     * gives 92.00.
     */
    @Test
    void otherPassRateReportsUseTheirParty() throws Exception {
        assertTrue(run(RPT + "invbal.InsQuaInvbalRptPlugin", "org=101", "mulcounttype=8")
                .contains("columns: warehouseno,warehousename,insqtystr,quaqtystr,unquaqtystr,quarate\nrow: WH1,Warehouse One,15,14,1,93.33\n"));
        assertTrue(run(RPT + "sale.InsQuaSaleRptPlugin", "org=101", "custsearch=94", "mulcounttype=8")
                .contains("row: C02,Customer Two,20,18,2,90.00\n"));
        String manu = run(RPT + "manu.InsQuaManuRptPlugin", "org=101,102", "mulcounttype=12");
        assertTrue(manu.contains("columns: oprworkshopno,oprworkshopname,insqtystr,quaqtystr,unquaqtystr,quarate\n"
                + "row: D01,Dept A,20,14,6,70.00\nrow: D02,Dept B,25,23,2,92.00\n"), manu);
        assertTrue(manu.contains("bar: D01 Dept A | D01 Dept A | 70.00"));
    }

    /**
     * Two rows with nothing inspected, for orgs 101 and 103; only 101 is in orgIds, so one group
     * remains. Its zero insqty yields 0.00 instead of a division, while unqualiqty 4 still sums.
     */
    @Test
    void passRateCountsOnlyOrgsInListAndRatesNothingInspectedAsZero() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (long org : new long[]{101L, 103L}) {
            DynamicObject row = new DynamicObject();
            row.set("inspeenddate", "2026-03-01");
            row.set("org", org);
            row.set("org.number", "ORG" + org);
            row.set("org.name", "Org " + org);
            row.set("matintoentity.materialqty", "0");
            row.set("matintoentity.qualiqty", "0");
            row.set("matintoentity.unqualiqty", "4");
            rows.add(row);
        }
        List<java.util.Map<String, Object>> out = new InsQuaRptData().dealResult("4", rows, List.of(101L)).getRows();
        assertEquals(1, out.size());
        assertEquals("ORG101", out.get(0).get("orgno"));
        assertEquals("0.00", out.get(0).get("quarate").toString());
        assertEquals("4", out.get(0).get("unquaqtystr"));
    }

    /**
     * Null equals an empty selection, ids compare as sets so order does not matter, and plain
     * values compare with equals.
     */
    @Test
    void valueCheckTreatsEmptyAndSameIdsAsUnchanged() {
        DynamicObjectCollection a = ids(1L, 2L);
        assertFalse(ChartUtil.valueCheck(new DynamicObjectCollection(), null));
        assertFalse(ChartUtil.valueCheck(ids(2L, 1L), a));
        assertTrue(ChartUtil.valueCheck(ids(1L), a));
        assertTrue(ChartUtil.valueCheck("2", "1"));
    }

    /**
     * An empty selection gives no filter; two orgs give an in-list ORed with the ctrlstrategy
     * test.
     */
    @Test
    void productDepartmentFilterNeedsOrgs() {
        assertNull(ProductInspectHelper.getFilterProductDep(new DynamicObjectCollection()));
        assertEquals("createorg in [101, 102] or ctrlstrategy = 5", ProductInspectHelper.getFilterProductDep(ids(101L, 102L)).toString());
    }

    /**
     * Rows carry only fbasedataid_id, the one property that ChartUtil and ProductInspectHelper
     * read.
     */
    private static DynamicObjectCollection ids(Long... ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Long id : ids) {
            DynamicObject row = new DynamicObject();
            row.set("fbasedataid_id", id);
            rows.add(row);
        }
        return rows;
    }
}
