package cn.talvevan.ptime.pageTeam;

/**
 * 团队留言板：CreateBoard 发送成功后置 isFresh，通知留言板重新加载。
 */
public class TeamBoard {

    public static boolean isFresh = false;
}
