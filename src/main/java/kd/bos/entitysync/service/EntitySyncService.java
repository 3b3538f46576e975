package kd.bos.entitysync.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.task.EntityScanPrepareTask;
import kd.bos.entitysync.task.EntityScanRunningTask;
import kd.bos.entitysync.task.EntityScanSuccessTask;
import kd.bos.entitysync.task.TableScanPrepareTask;
import kd.bos.entitysync.task.TableScanRunningTask;
import kd.bos.framework.lifecycle.Service;

public class EntitySyncService implements Service{
    
    private static AtomicBoolean hasInited = new AtomicBoolean(false);

    private static ScheduledExecutorService ses;

	@Override
	public String getName() {
		return "EntitySyncService";
	}

	@Override
	public void start() {
		// compareAndSet lets only the first start call, or the first after a stop, schedule
		// anything. The flag is set even on servers that are not sync servers, so isStarted returns
		// true there and later calls do nothing.
		if(hasInited.compareAndSet(false, true) && EntitySyncUtil.isEntitySyncServer()) {
		    ses = Executors.newScheduledThreadPool(4);
			// The initial delays are staggered 30 seconds apart. A fixed delay means each run
			// starts only after the previous run ends. Four threads serve five tasks.
			ses.scheduleWithFixedDelay(new EntityScanPrepareTask(), 120, 61, TimeUnit.SECONDS);
            ses.scheduleWithFixedDelay(new TableScanPrepareTask(), 150, 59, TimeUnit.SECONDS);
			ses.scheduleWithFixedDelay(new EntityScanRunningTask(), 180, 47, TimeUnit.SECONDS);
			ses.scheduleWithFixedDelay(new TableScanRunningTask(), 210, 53, TimeUnit.SECONDS);
            ses.scheduleWithFixedDelay(new EntityScanSuccessTask(), 240, 3607, TimeUnit.SECONDS);
		}
	}

	@Override
	public void stop() {
		// The scans end with the service, and a later start schedules them again.
		if (hasInited.compareAndSet(true, false) && ses != null) {
			ses.shutdownNow();
			ses = null;
		}
	}

	@Override
	public boolean isStarted() {
		return hasInited.get();
	}

}
