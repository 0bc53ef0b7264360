/*
 * Turns raw device-management readings into a status code and Chinese report text for a
 * lock-capability check. code() returns the first case that matches in priority order, summary()
 * maps that code to its message, and yesNo and lockState format nullable readings, where null
 * means the value could not be read.
 */
package cn.valtafen.verify;

final class DeviceControlCheckPolicy {
    static String code(Boolean lockTask, Boolean deviceOwner, Boolean profileOwner,
                       boolean otherDeviceOwner, boolean otherProfileOwner, int activeAdmins) {
        // Lock-task authorization outranks every other signal: lockTask true with otherDeviceOwner
        // true still gives lock-task-authorized.
        if (Boolean.TRUE.equals(lockTask)) return "lock-task-authorized";
        if (Boolean.TRUE.equals(deviceOwner)) return "owner-needs-configuration";
        if (otherDeviceOwner || otherProfileOwner || activeAdmins > 0 || Boolean.TRUE.equals(profileOwner)) {
            return "management-observed-needs-authorization";
        }
        // incomplete is left only when lockTask is null and no owner, admin or profile signal was
        // seen.
        if (Boolean.FALSE.equals(lockTask)) return "not-authorized";
        return "incomplete";
    }

    static String summary(String code) {
        return switch (code) {
            case "lock-task-authorized" ->
                    "本 App 已获锁定任务授权，可进入下一轮单台锁定与老师解锁测试；本次未锁定设备。";
            case "owner-needs-configuration" ->
                    "本 App 具备设备所有者身份，但尚未确认锁定任务授权。需要先核对管理配置，本次不会更改配置。";
            case "management-observed-needs-authorization" ->
                    "发现当前用户下的管理程序或管理员信息。需由学校/厂商确认并授权课堂收件箱，不能仅凭管理员存在就认定可以整机锁定。";
            case "not-authorized" ->
                    "当前未获系统锁定任务授权。仅升级普通 App 不能据此保证学生无法退出；下一步需确认学校或厂商的管理授权路径。";
            // Also covers incomplete and any unrecognised code.
            default ->
                    "授权信息读取不完整，暂不能判断。读取受限不等于设备不支持，请提供完整报告。";
        };
    }

    static String yesNo(Boolean value) {
        return value == null ? "无法读取" : value ? "是" : "否";
    }

    static String lockState(Integer value) {
        if (value == null) return "无法读取";
        if (value == 0) return "未进入锁定任务或屏幕固定";
        if (value == 1) return "系统锁定任务模式（不代表本次检测已执行锁定）";
        if (value == 2) return "系统屏幕固定（不等同于老师控制的专用锁定）";
        // Any value other than 0, 1 or 2 is shown as a number after the prefix.
        return "未识别的系统状态：" + value;
    }
}
