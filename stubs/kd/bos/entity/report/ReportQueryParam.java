// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.entity.report;

import java.util.Map;

public class ReportQueryParam {
    private Map<String, Object> customParam;

    public Map<String, Object> getCustomParam() { return customParam; }

    public void setCustomParam(Map<String, Object> customParam) { this.customParam = customParam; }
}
