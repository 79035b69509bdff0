/* Stand-in for the kd.bos platform: the filters that will select a push's source rows; plug-ins may change them. */
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class AfterBuildQueryParemeterEventArgs {
    private final List<QFilter> qFilters;

    public AfterBuildQueryParemeterEventArgs(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
