// Stand-in for the host platform's DTS initialisation. The host calls initialize: it builds the
// destination's tables, then copies the entity's rows from its source route in batches.
package kd.bos.dts.init;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.rateofprogress.Rateofprogress;
import kd.bos.dts.rateofprogress.RateofprogressFactory;
import kd.bos.dts.rateofprogress.RateofprogressInfo;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

public abstract class AbstractInitialize {

    protected final DestinationTransRule ruleType;

    /**
     * The destination route.
     */
    protected String region;

    public AbstractInitialize(DestinationTransRule ruleType) {
        this.ruleType = ruleType;
    }

    public abstract void initCreateEntityMeta(SyncConfigInfo scinfo);

    public abstract void deleteEntity(SyncConfigInfo compare);

    protected abstract int getBatchSize();

    protected abstract void deleteEntityFileds(SyncConfigCompareInfo compare, String deleteFileds);

    public abstract void doTransmitData(List<RowInfo> esconsumers);

    /**
     * Creates the destination tables, then hands each table's rows on in batches of getBatchSize().
     * With a timing-sequence field, a table that has it is read in its order and past the recorded
     * highest value, and the lowest and highest values handed on are recorded.
     */
    public void initialize(SyncConfigInfo info) {
        region = info.getRegion();
        initCreateEntityMeta(info);
        String entity = info.getEntitynumber();
        DBRoute source = DBRoute.of(DataCacheReader.get().getDataEntityType(entity).getDBRouteKey());
        String field = info.getTimingSequenceField();
        Rateofprogress progress = field == null || field.isEmpty() ? null : RateofprogressFactory.get(DtsUtils.getEntitySplitKey(
                entity, DestinationType.getType(info.getDestinationtype()).getName(), region, info.getMappingrule()));
        for (String table : DataSyncConfigCache.get().getTableNamesByEntityNumber(entity)) {
            Rateofprogress timed = progress != null && DB.query(source, "/*dialect*/select * from " + table + " where 1 = 0", null,
                    rs -> hasColumn(rs.getMetaData(), field)) ? progress : null;
            Object from = timed == null || timed.getRatePosition() == null ? null : timed.getRatePosition().getHighObject();
            String sql = "/*dialect*/select * from " + table + (from == null ? "" : " where " + field + " > ?")
                    + (timed == null ? "" : " order by " + field);
            DB.query(source, sql, from == null ? null : new Object[] {from}, rs -> {
                ResultSetMetaData meta = rs.getMetaData();
                List<RowInfo> batch = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> data = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        data.put(meta.getColumnLabel(i).toLowerCase(Locale.ENGLISH), rs.getObject(i));
                    }
                    batch.add(new RowInfo(table, entity, data));
                    if (batch.size() >= getBatchSize()) {
                        transmit(batch, timed, field);
                        batch = new ArrayList<>();
                    }
                }
                if (!batch.isEmpty()) {
                    transmit(batch, timed, field);
                }
                return null;
            });
        }
    }

    private static boolean hasColumn(ResultSetMetaData meta, String field) throws SQLException {
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (meta.getColumnLabel(i).equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void transmit(List<RowInfo> batch, Rateofprogress progress, String field) {
        doTransmitData(batch);
        if (progress != null) {
            RateofprogressInfo at = progress.getRatePosition();
            Object low = at == null ? null : at.getLowObject();
            Object high = at == null ? null : at.getHighObject();
            for (RowInfo row : batch) {
                Comparable<Object> value = (Comparable<Object>) row.getData().get(field.toLowerCase(Locale.ENGLISH));
                if (value != null) {
                    low = low == null || value.compareTo(low) < 0 ? value : low;
                    high = high == null || value.compareTo(high) > 0 ? value : high;
                }
            }
            progress.setRatePosition(new RateofprogressInfo(low, high));
        }
    }
}
