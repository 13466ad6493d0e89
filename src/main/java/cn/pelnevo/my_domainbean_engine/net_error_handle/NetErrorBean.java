/*
 * Holds only a message, so a server refusal and a local failure can be told apart only by the
 * text.
 */
package cn.pelnevo.my_domainbean_engine.net_error_handle;

/**
 * 网络请求失败的原因: 服务器拒绝时是服务器给出的消息, 网络或数据出错时是本地的说明.
 */
public class NetErrorBean {
    private final String errorMessage;

    public NetErrorBean(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
