package com.lc.ibps.org.party.repository;

import org.springframework.stereotype.Repository;

/**
 * 用户登录限制仓库（登录流程注入，暂无调用的成员）
 */
@Repository
public class PartyUserLimitRepository {
}
