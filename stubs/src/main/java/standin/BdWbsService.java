/* Stand-in for the bd app's WBS service: the WBS records of a project, found by the project's number. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BdWbsService {

    /** {success, data: [{wbsId}]}, or success false with an errorMsg when no project has that number. */
    public Map<String, Object> queryBdWbs(String projectNumber, String wbsNumber, Object a, Object b, Object c) {
        Map<String, Object> result = new HashMap<>();
        var projects = Store.select("bd_project", new QFilter[]{new QFilter("number", "=", projectNumber)});
        result.put("success", !projects.isEmpty());
        if (projects.isEmpty()) {
            result.put("errorMsg", "未找到编码为" + projectNumber + "的项目。");
            return result;
        }
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject wbs : Store.select("bd_wbs", new QFilter[]{new QFilter("project", "=", projects.get(0).getPkValue())})) {
            data.add(Map.of("wbsId", wbs.getPkValue()));
        }
        result.put("data", data);
        return result;
    }
}
