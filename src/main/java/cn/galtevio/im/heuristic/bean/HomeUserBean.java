package cn.galtevio.im.heuristic.bean;

/**
 * 首页推荐用户（投顾、KOL），字段同 BaseUser：username、nickName、avatar
 */
public class HomeUserBean extends BaseUser {
}
