/*
 * Stand-in for the kd.bos platform: converts a quantity between units by the material's rates
 * (bd_materialunitconv: how many base units one unit holds; the base unit holds one).
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class UnitConvertHelper {

    /** qty in fromUnit as a quantity in toUnit; zero, with the reason in msg, when a unit has no rate. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long toUnit, Long fromUnit, Long material, StringBuilder msg) {
        if (toUnit.equals(fromUnit)) {
            return qty;
        }
        BigDecimal from = rate(material, fromUnit);
        BigDecimal to = rate(material, toUnit);
        if (from == null || to == null) {
            msg.append("Material ").append(material).append(" has no rate for unit ").append(from == null ? fromUnit : toUnit).append('.');
            return BigDecimal.ZERO;
        }
        return qty.multiply(from).divide(to, MathContext.DECIMAL64);
    }

    private static BigDecimal rate(Long material, Long unit) {
        DynamicObject master = Store.find("bd_material", material);
        if (master != null && unit.equals(master.getLong("baseunit"))) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("material", "=", material).and("unit", "=", unit);
        return Store.select("bd_materialunitconv", new QFilter[]{filter}).stream().map(r -> r.getBigDecimal("rate")).findFirst().orElse(null);
    }
}
