package com.quanora.iloanlib.platform.utils;

import com.quanora.framework.pahybrid.PAConfig;

/**
 * Server addresses of the current environment. They live in the config XML inside the SS_ENV
 * (gateway, DC) and PAF_ENV (wallet) env groups, so PAConfig answers with the values of the
 * environment in force.
 */
public class EnvHandle {

	private static volatile EnvHandle instance = null;

	private EnvHandle() {
	}

	public static EnvHandle getInstance() {
		if (instance == null) {
			synchronized (EnvHandle.class) {
				if (instance == null) {
					instance = new EnvHandle();
				}
			}
		}
		return instance;
	}

	/** 业务网关地址（接口路径直接拼在后面） */
	public String getIpHttpsUrl() {
		return PAConfig.getConfig("url_ipHttps");
	}

	/** 数据采集(DC)地址 */
	public String getIpDcUrl() {
		return PAConfig.getConfig("url_ipDc");
	}

	/** 钱包商户号 (client_id) */
	public String getPaOneMerchantId() {
		return PAConfig.getConfig("paOne_merchantId");
	}

	/** 钱包商户密钥 (client_secret) */
	public String getPaOneKey() {
		return PAConfig.getConfig("paOne_key");
	}

	/** 钱包绑定页 */
	public String getHttpsPAOneBundUrl() {
		return PAConfig.getConfig("url_paOneBund");
	}

	/** code换token */
	public String getHttpsGetTokenByCodeUrl() {
		return PAConfig.getConfig("url_getTokenByCode");
	}

	/** token换新token */
	public String getHttpsGetTokenByTokenUrl() {
		return PAConfig.getConfig("url_getTokenByToken");
	}
}
