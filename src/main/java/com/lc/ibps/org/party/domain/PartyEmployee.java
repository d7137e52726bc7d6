/*
 * Locks and unlocks accounts by writing the employee status through JDBC, then evicting the cached
 * user for that account so the next read sees the new status. A timed lock schedules an unlock on
 * a single daemon thread and records it per account in a concurrent map, so a newer lock cancels
 * and replaces an older pending unlock. Scheduled unlocks exist only in memory and are discarded
 * when the bean shuts down.
 */
package com.lc.ibps.org.party.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.org.constant.UserStatus;
import com.lc.ibps.org.party.repository.DefaultPartyUserRepository;

/**
 * 员工领域操作（锁定与解锁）
 */
@Service
public class PartyEmployee {

	private static final Logger logger = LoggerFactory.getLogger(PartyEmployee.class);

	/**
	 * The subquery maps the account to user ids, so each employee row whose id belongs to a user
	 * with that account receives the status.
	 */
	private static final String UPDATE_STATUS = "UPDATE IBPS_PARTY_EMPLOYEE SET STATUS_ = ? WHERE ID_ IN (SELECT ID_ FROM IBPS_PARTY_USER WHERE ACCOUNT_ = ?)";

	private final JdbcTemplate jdbcTemplate;
	private final DefaultPartyUserRepository defaultPartyUserRepository;
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "party-employee-unlock");
		// A daemon thread, so a pending unlock does not keep the JVM running.
		thread.setDaemon(true);
		return thread;
	});
	/** 各账号待执行的自动解锁 */
	private final Map<String, ScheduledFuture<?>> unlocks = new ConcurrentHashMap<>();

	public PartyEmployee(JdbcTemplate jdbcTemplate, DefaultPartyUserRepository defaultPartyUserRepository) {
		this.jdbcTemplate = jdbcTemplate;
		this.defaultPartyUserRepository = defaultPartyUserRepository;
	}

	/**
	 * 锁定账号；mode 为 time 时 time 分钟后自动解锁，此前待执行的自动解锁取消
	 */
	public void lockByAccount(String account, String mode, int time) {
		updateStatus(account, UserStatus.LOCKED.getValue());
		// Removing the old entry before scheduling means a relock with a new time restarts the
		// countdown; cancel(false) lets an unlock that is already running finish.
		ScheduledFuture<?> pending = unlocks.remove(account);
		if (pending != null) {
			pending.cancel(false);
		}
		// Any other mode, including null, locks with no automatic unlock; for example mode TIME
		// with time 30 unlocks after 30 minutes.
		if ("time".equalsIgnoreCase(mode)) {
			unlocks.put(account, scheduler.schedule(() -> {
				try {
					unlockByAccount(account);
				} catch (RuntimeException e) {
					logger.error("unlock account {} failed.", account, e);
				}
			}, time, TimeUnit.MINUTES));
		}
	}

	/**
	 * 解锁账号
	 */
	public void unlockByAccount(String account) {
		updateStatus(account, UserStatus.ACTIVED.getValue());
	}

	private void updateStatus(String account, String status) {
		int rows = jdbcTemplate.update(UPDATE_STATUS, status, account);
		if (logger.isDebugEnabled()) {
			logger.debug("account {} status {} ({} rows).", account, status, rows);
		}
		// Evicted after the update so a cached copy cannot keep showing the old status.
		defaultPartyUserRepository.removeCache(account);
	}

	@PreDestroy
	public void shutdown() {
		// Interrupts the thread and discards pending unlocks, so those accounts stay locked.
		scheduler.shutdownNow();
	}
}
