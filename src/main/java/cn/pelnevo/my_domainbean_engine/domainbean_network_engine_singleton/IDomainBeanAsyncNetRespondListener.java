/*
 * Callbacks for one engine request: exactly one of the two runs, on the main thread, and neither
 * runs when the request was cancelled or replaced.
 */
package cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton;

import cn.pelnevo.my_domainbean_engine.net_error_handle.NetErrorBean;

/**
 * 业务请求的异步应答, 在主线程回调.
 */
public interface IDomainBeanAsyncNetRespondListener {
    void onFailure(NetErrorBean error);

    /**
     * @param respondDomainBean 与请求对应的应答业务 Bean
     */
    void onSuccess(Object respondDomainBean);
}
