/*
 * Collects the relative endpoint paths, request field names and fixed field values the client uses
 * to call its backend, grouped by business area into nested objects that hold only compile-time
 * string constants. In most areas a Path object holds a service-relative path, and a Method object
 * joins it to one of the Route gateway prefixes to give the full relative endpoint. Path templates
 * keep variables in braces, such as {orderId}, and many of those names match Key constants. Each
 * such variable has to be replaced before a request is sent. Key objects hold request field names
 * and Value objects hold fixed field values. No state is shared and no call order is needed.
 */
package com.selvero.xyxpos.core.network

/**
 * Has no members of its own, so every constant is reached through a nested object, for example
 * HttpMethodParams.Order.Method.OrderFlow.CANCEL_ORDER. Because all values are const val, they are
 * inlined into calling code at compile time, so a change only takes effect in modules that are
 * recompiled.
 */
object HttpMethodParams {

    /**
     * Gateway prefixes that Method constants put in front of a Path. The prefix differs by area,
     * and inside RealData even by group, so when adding an endpoint copy the prefix from a sibling
     * entry in the same group.
     */
    object Route {
        const val ORG = "/organize"
        const val BUSINESS = "/business"
        const val ADMIN = "/admin"
        const val PAY = "/pay"
        const val MIDDLE_WARE = "/middleware"
        const val MEMBER = "/member"
    }

    /**
     * These are full absolute addresses, unlike the relative endpoints elsewhere, so they are
     * never joined with a Route prefix.
     */
    object AppUpdate {
        /**
         * Private, so it can only be read inside AppUpdate and its nested ManifestUrl. Each
         * manifest address is this root, then a channel folder, then a shared suffix.
         */
        private const val CHANNEL_ROOT = "https://oss.pos-vendor.example/device/channel"

        /**
         * Entries differ only in the folder segment and share the same suffix, so a new channel
         * only needs a new folder name. The constant name need not equal the folder: STAGING
         * points at the SCV_TEST folder.
         */
        object ManifestUrl {
            const val STAGING = "$CHANNEL_ROOT/SCV_TEST/OrderSys/config/upgrade_pos"
            const val UAT = "$CHANNEL_ROOT/UAT/OrderSys/config/upgrade_pos"
            const val DEBUG = "$CHANNEL_ROOT/DEBUG/OrderSys/config/upgrade_pos"
            const val SCV_FR = "$CHANNEL_ROOT/SCV_FR/OrderSys/config/upgrade_pos"
            const val SCV_AR = "$CHANNEL_ROOT/SCV_AR/OrderSys/config/upgrade_pos"
            const val DUV = "$CHANNEL_ROOT/DUV/OrderSys/config/upgrade_pos"
            const val GTV_ID = "$CHANNEL_ROOT/GTV_ID/OrderSys/config/upgrade_pos"
            const val OUV = "$CHANNEL_ROOT/OUV/OrderSys/config/upgrade_pos"
            const val SCV_THAI = "$CHANNEL_ROOT/SCV_THAI/OrderSys/config/upgrade_pos"
        }
    }

    // 设备相关

    object Device {

        /**
         * Service-relative device paths. REPORT, UNBIND, DEVICE_LIST_BY_SHOP_ID and BATCH_SET_TYPE
         * are the ones that Method combines with Route.ORG.
         */
        object Path {
            const val REPORT = "/rest/app/device/report"
            const val UNBIND = "/rest/app/device/unbind"
            const val DEVICE_LIST_BY_SHOP_ID = "/rest/app/device/deviceListByShopId"
            const val BATCH_SET_TYPE = "/rest/app/device/batchSetType"
            const val MEMBERSHIP_SNAPSHOT = "placeholder/rest/app/device/membership/snapshot"
            const val RECOVERY_BATCH = "placeholder/rest/app/sync/recovery/batch"
        }

        /**
         * Declared before Path yet built from it. This compiles because const values are resolved
         * at compile time, not in declaration order. Example: REPORT becomes "/organize" +
         * "/rest/app/device/report" = "/organize/rest/app/device/report".
         */
        object Method {
            /**
             * Has no Route prefix, unlike its prefixed siblings, so it stays a bare path at the
             * service root.
             */
            const val CHECK_ACTIVATION_STATUS = "/auth/oauth2/token"
            const val REPORT = "${Route.ORG}${Path.REPORT}"
            const val UNBIND = "${Route.ORG}${Path.UNBIND}"
            const val DEVICE_LIST_BY_SHOP_ID = "${Route.ORG}${Path.DEVICE_LIST_BY_SHOP_ID}"
            const val BATCH_SET_TYPE = "${Route.ORG}${Path.BATCH_SET_TYPE}"
            const val QUERY_ASSIGNED_ROLE = "/placeholder/device/queryAssignedRole"
        }

        /**
         * device 模块公共字段 Key
         */
        object Key {
            /**
             * deptId is also defined as BusinessTime.DEPT_ID. They are separate constants with
             * equal values, so renaming one does not change the other.
             */
            const val DEPT_ID = "deptId"
            const val HOST = "host"
            const val NAME = "name"
            /**
             * GRANT_TYPE and SCOPE use the snake-case grant_type and scope names of an OAuth 2.0
             * token request, which fits the token path in Method.CHECK_ACTIVATION_STATUS. The
             * other keys here are camel case.
             */
            const val GRANT_TYPE = "grant_type"
            const val ROLE = "role"
            const val TYPE = "type"
            const val ID = "id"
            const val MOBILE = "mobile"
            const val DEVICE_TYPE = "deviceType"
            const val SCOPE = "scope"
            /**
             * Same string as PublicKey.DEVICE_SN, and SN below equals PublicKey.SN. These are
             * separate constants, so a rename has to be made in both places to keep them equal.
             */
            const val DEVICE_SN = "deviceSn"
            const val SN = "sn"
        }
    }

    // 公共字段
    object PublicKey {
        /**
         * Field names used across areas. Several are also defined, with the same value, inside the
         * Key objects of individual areas.
         */
        const val SHOP_ID = "shopId"
        const val DEVICE_SN = "deviceSn"
        const val CREATE_TIME = "createTime"

        const val SN = "sn"
    }

    // 权限管理
    object PermissionMenu {
        /**
         * Its value equals the {roleId} variable in Path.GET_ROLE_MENU, so it can name the value
         * that replaces that segment.
         */
        const val PARAM_ROLE_ID = "roleId"

        object Path {
            const val LIST_ROLES = "/rest/sys/role/list"
            const val GET_ROLE_MENU = "/rest/sys/role/getRoleMenu/{roleId}"
        }

        object Method {
            /**
             * Both role endpoints go through Route.ADMIN. GET_ROLE_MENU resolves to
             * "/admin/rest/sys/role/getRoleMenu/{roleId}" with the brace segment left literal, so
             * roleId 7 gives ".../getRoleMenu/7" only after the caller replaces it.
             */
            const val LIST_ROLES = "${Route.ADMIN}${Path.LIST_ROLES}"
            const val GET_ROLE_MENU = "${Route.ADMIN}${Path.GET_ROLE_MENU}"
        }
    }

    // 系统公共配置
    object SystemConfig {

        object Path {
            const val GET_INFO = "/sysConfig/getInfo"
        }

        object Method{
            /**
             * Resolves to "/admin/sysConfig/getInfo". This path has no /rest segment, unlike most
             * others.
             */
            const val GET_INFO = "${Route.ADMIN}${Path.GET_INFO}"
        }
    }


    // 点餐信息
    object Order {

        object Key {
            /**
             * Order field names. ID, NAME and REMARK hold the same strings as keys with the same
             * names in other areas.
             */
            const val AREA_ID = "areaId"
            const val DINER_NUMBER = "dinerNumber"

            const val ID = "id"

            const val MODEL_ID = "modelId"
            // 删除标记
            const val SCRAP = "scrap"
            // 使用状态
            const val USE_STATUS = "useStatus"

            const val NAME = "name"

            const val REMARK = "remark"

            const val ORDER_STATUS = "orderStatus"

        }

        /**
         * Every entry in both groups joins Route.BUSINESS to the Path constant of the same name.
         * Path.Patch has no Method group, so its templates carry no Route prefix in this file.
         */
        object Method {

            object OrderFlow {
                const val IN_PROGRESS_ORDERS = "${Route.BUSINESS}${Path.OrderFlow.IN_PROGRESS_ORDERS}"
                const val DETAIL_AUDIT = "${Route.BUSINESS}${Path.OrderFlow.DETAIL_AUDIT}"
                const val CANCEL_ORDER = "${Route.BUSINESS}${Path.OrderFlow.CANCEL_ORDER}"
                const val PUSH_H5 = "${Route.BUSINESS}${Path.OrderFlow.PUSH_H5}"
                /**
                 * Keeps the {orderId} variable of its path and resolves to
                 * "/business/rest/app/desk/getDeskRecord/{orderId}". ORDER_INFO_DETAIL is built
                 * the same way.
                 */
                const val ORDER_DESK_RECORD = "${Route.BUSINESS}${Path.OrderFlow.ORDER_DESK_RECORD}"
                const val ORDER_INFO_DETAIL = "${Route.BUSINESS}${Path.OrderFlow.ORDER_INFO_DETAIL}"
                const val ORDER_PROCESS_UPLOAD = "${Route.BUSINESS}${Path.OrderFlow.ORDER_PROCESS_UPLOAD}"
                /**
                 * Its path lacks the /rest/app segment, so it resolves to
                 * "/business/orderInfoDetail/info/{detailId}".
                 */
                const val APPROVAL_BATCH_INFO = "${Route.BUSINESS}${Path.OrderFlow.APPROVAL_BATCH_INFO}"
            }

            object DeskOpen {
                const val OPEN_DESK_CREATE_RECORD = "${Route.BUSINESS}${Path.DeskOpen.OPEN_DESK_CREATE_RECORD}"
                const val CANCEL_OPEN_DESK = "${Route.BUSINESS}${Path.DeskOpen.CANCEL_OPEN_DESK}"
                const val ORDER_REPORT = "${Route.BUSINESS}${Path.DeskOpen.ORDER_REPORT}"
                /**
                 * Carries two path variables. With id 12 and useStatus 1, the caller ends up with
                 * "/business/rest/app/desk/updateDeskStatus/12/1". The second name matches
                 * Order.Key.USE_STATUS.
                 */
                const val CHANGE_DESK_STATUS = "${Route.BUSINESS}${Path.DeskOpen.CHANGE_DESK_STATUS}"
            }

        }

        object Path {

            object OrderFlow {
                /**
                 * Braces mark segments the caller substitutes. No Key constant in Order is named
                 * orderId or detailId, although Pay.Key.ORDER_ID holds "orderId".
                 */
                const val IN_PROGRESS_ORDERS = "/rest/app/order/inProgressOrder"
                const val DETAIL_AUDIT = "/rest/app/order/detailAudit"
                const val CANCEL_ORDER = "/rest/app/order/cancelOrder"
                const val PUSH_H5 = "/rest/app/order/pushH5"
                const val ORDER_DESK_RECORD = "/rest/app/desk/getDeskRecord/{orderId}"
                const val ORDER_INFO_DETAIL = "/rest/app/order/orderInfo/{orderId}"
                const val ORDER_PROCESS_UPLOAD = "/rest/app/order/process"
                const val APPROVAL_BATCH_INFO = "/orderInfoDetail/info/{detailId}"
            }

            /**
             * Templates keyed by {id} for an order, its goods, package and additional-record
             * lines, and a desk record. Because no Method entry prefixes them, these are bare
             * paths.
             */
            object Patch {
                const val ORDER = "/rest/app/order/{id}"
                const val GOODS = "/rest/app/order/goodsItem/{id}"
                const val PACKAGE = "/rest/app/order/packageItem/{id}"
                const val ADDITIONAL = "/rest/app/order/additionalRecord/{id}"
                const val DESK_RECORD = "/rest/app/desk/record/{id}"
            }

            object DeskOpen {
                const val OPEN_DESK_CREATE_RECORD = "/rest/app/desk/openDesk"
                const val CANCEL_OPEN_DESK = "/rest/app/desk/cancelOpenDesk/{recordId}"
                /**
                 * Sits under DeskOpen but points at the order sync path, so
                 * Method.DeskOpen.ORDER_REPORT resolves to "/business/rest/app/order/sync".
                 */
                const val ORDER_REPORT = "/rest/app/order/sync"
                const val CHANGE_DESK_STATUS = "/rest/app/desk/updateDeskStatus/{id}/{useStatus}"
            }
        }
    }

    // 支付
    object Pay {

        object Method {
            /**
             * Every payment entry uses Route.BUSINESS except GET_QRIS_PAY_STATUS, which goes
             * through Route.PAY.
             */
            const val COMMON_PAY = "${Route.BUSINESS}${Path.COMMON_PAY}"
            const val CANCEL_PAY = "${Route.BUSINESS}${Path.CANCEL_PAY}"
            /**
             * Resolves to "/pay/rest/app/pay/checkPayStatus/{type}/{invoiceNum}". Both variable
             * names match Pay.Key.TYPE and Pay.Key.INVOICE_NUM.
             */
            const val GET_QRIS_PAY_STATUS = "${Route.PAY}${Path.GET_QRIS_PAY_STATUS}"
            /**
             * The {memVipId} segment of its path has the same name as Member.Key.MEM_VIP_ID.
             * Pay.Key.VIP_MEM_ID is a different string, "vipMemId".
             */
            const val ZERO_PAY = "${Route.BUSINESS}${Path.ZERO_PAY}"
            const val RECEPTION_PAY = "${Route.BUSINESS}${Path.RECEPTION_PAY}"
            /**
             * Its path has no /rest/app segment, so it resolves to "/business/orderFlowConfig".
             */
            const val ORDER_FLOW_CONFIG = "${Route.BUSINESS}${Path.ORDER_FLOW_CONFIG}"
        }

        object Path {
            const val COMMON_PAY = "/rest/app/payment/createPayRecord"
            /**
             * The {id} segment has the same name as Pay.Key.ID.
             */
            const val CANCEL_PAY = "/rest/app/payment/cancelPay/{id}"
            const val GET_QRIS_PAY_STATUS = "/rest/app/pay/checkPayStatus/{type}/{invoiceNum}"
            const val ZERO_PAY = "/rest/app/payment/zeroPay/{orderId}/{memVipId}"
            const val RECEPTION_PAY = "/rest/app/payment/receptionPay/{orderId}"
            const val ORDER_FLOW_CONFIG = "/orderFlowConfig"
        }

        /**
         * pay 模块公共字段 Key
         */
        object Key {
            /**
             * Field names for payment requests. MEMBER_ID and CHANNEL_TYPE share their strings
             * with Member.Key.
             */
            const val ID = "id"
            const val SOURCE = "source"
            const val PAY_STATUS = "payStatus"
            const val PAY_CHANNEL_ID = "payChannelId"
            const val INVOICE_NUM = "invoiceNum"
            const val TYPE = "type"
            const val CREATE_BY = "createBy"
            const val MEMBER_ID = "memberId"
            const val MEMBER_NAME = "memberName"
            const val ORDER_ID = "orderId"
            const val VIP_MEM_ID = "vipMemId"
            const val PAY_TYPE = "payType"
            const val PAY_NAME = "payName"
            const val PAY_NO = "payNo"
            const val AMOUNT = "amount"
            const val TARGET_ID = "targetId"
            const val SHOP_PAY_CHANNEL_ID = "shopPayChannelId"
            const val CHANNEL_TYPE = "channelType"
            const val PAY_SOURCE_ENUM = "paySourceEnum"
            const val TOTAL_AMOUNT = "totalAmount"
        }

        /**
         * pay 模块公共参数值
         */
        object Value {

            /**
             * Same value as Member.Value.ChannelType.ORDER, but the two are separate constants.
             */
            object ChannelType {
                const val ORDER = "order"
            }
        }
    }

    // 交班
    object Handover {

        object Method {
            /**
             * Shift handover endpoints, both under Route.BUSINESS. For example, SHIFT_OPEN
             * resolves to "/business/rest/app/handover/shift/open".
             */
            const val HAND_OVER_REPORT = "${Route.BUSINESS}${Path.HAND_OVER_REPORT}"
            const val SHIFT_OPEN = "${Route.BUSINESS}${Path.SHIFT_OPEN}"
        }

        object Path {
            const val HAND_OVER_REPORT = "/rest/app/handover/report"
            const val SHIFT_OPEN = "/rest/app/handover/shift/open"

        }
    }

    // 会员相关
    object Member {

        /**
         * member 模块公共字段 Key
         */
        object Key {
            /**
             * VIP_ID, MEM_VIP_ID and MEMBER_ID are three distinct field names, so use the one the
             * target path or body expects. MEM_VIP_ID matches the variable in Pay.Path.ZERO_PAY.
             */
            const val VIP_ID = "vipId"
            const val MEM_VIP_ID = "memVipId"
            const val MEMBER_ID = "memberId"
            const val CODE = "code"
            const val ID = "id"
            const val NAME = "name"
            const val CODE_TYPE = "codeType"
            const val SOURCE = "source"
            const val TYPE = "type"
            const val STATUS = "status"
            const val CONSUME_TYPE = "consumeType"
            const val KEYWORD = "keyword"

            /**
             * This paging pair is also defined, with the same strings, as DiningQueue.SIZE/PAGE
             * and BusinessTime.SIZE/CURRENT.
             */
            const val SIZE = "size"
            const val CURRENT = "current"
            const val DYNAMIC_CODE = "dynamicCode"
            const val SEX = "sex"
            const val MOBILE = "mobile"
            const val PHONE = "phone"
            const val BIRTHDAY = "birthday"
            const val IDCARD = "idcard"
            const val EMAIL = "email"
            const val ADDRESS = "address"
            const val AVATAR = "avatar"

            const val START_TIME = "startTime"       // 开始时间
            const val END_TIME = "endTime"       // 结束时间
            const val RECHARGE_TYPE = "rechargeType"       // 储值方案类型
            const val PLAN_VALUE = "planValue"       // 储值方案值
            const val GIFT_AMOUNT = "giftAmount"       // 赠送金额
            const val MEMBER_NO = "memberNo"       // 会员卡号/手机号
            const val REMARK = "remark"       // 备注

            const val CHANGE_AMOUNT = "changeAmount"

            /**
             * BEGIN_DATE/END_DATE are different field names from START_TIME/END_TIME above. The
             * two pairs are not interchangeable.
             */
            const val BEGIN_DATE = "beginDate"
            const val END_DATE = "endDate"

            /**
             * PASSWORD and SALT are only field names here. This file does not define how their
             * values are produced.
             */
            const val PASSWORD = "password"
            const val USER_NO = "userNo"

            const val CHANNEL_TYPE = "channelType" // 渠道

            const val SALT = "salt" // 盐值

            const val ACTION = "action" // 操作

        }

        /**
         * The two email-code calls go through Route.MIDDLE_WARE, and every other member call goes
         * through Route.MEMBER.
         */
        object Method {
            // 获取邮箱码
            const val GET_EMAIL_CODE = "${Route.MIDDLE_WARE}${Path.GET_EMAIL_CODE}"
            // 验证邮箱码
            const val CHECK_EMAIL_CODE = "${Route.MIDDLE_WARE}${Path.CHECK_EMAIL_CODE}"

            const val GET_MEMBER_CHECK_INFO = "${Route.MEMBER}${Path.GET_MEMBER_CHECK_INFO}"
            const val GET_MEMBER_LIST = "${Route.MEMBER}${Path.GET_MEMBER_LIST}"
            const val CREATE_MEMBER = "${Route.MEMBER}${Path.CREATE_MEMBER}"
            const val GET_MEMBER_BY_ID = "${Route.MEMBER}${Path.GET_MEMBER_BY_ID}"
            const val UPDATE_MEMBER_INFO = "${Route.MEMBER}${Path.UPDATE_MEMBER_INFO}"
            const val GET_MEMBER_BALANCE_LIST = "${Route.MEMBER}${Path.GET_MEMBER_BALANCE_LIST}"
            const val GET_MEMBER_BALANCE_DETAILS = "${Route.MEMBER}${Path.GET_MEMBER_BALANCE_DETAILS}"
            /**
             * Resolves to "/member/rest/mem/user/page", the same string as
             * RealData.Method.Membership.MEMBER_PROMOTIONS.
             */
            const val GET_PROMOTION_STRATEGY_LIST = "${Route.MEMBER}${Path.GET_PROMOTION_STRATEGY_LIST}"
            /**
             * The {dynamicCode} segment matches Key.DYNAMIC_CODE. GET_MEMBER_CODE, by contrast,
             * has no path variable.
             */
            const val GET_MEMBER_BY_CODE = "${Route.MEMBER}${Path.GET_MEMBER_BY_CODE}"
            const val GET_MEMBER_PRECISE = "${Route.MEMBER}${Path.GET_MEMBER_PRECISE}"
            const val GET_MEMBER_CODE = "${Route.MEMBER}${Path.GET_MEMBER_CODE}"

            const val RESET_MEMBER_PWD = "${Route.MEMBER}${Path.RESET_MEMBER_PWD}"
            const val RESET_MEMBER_EMAIL = "${Route.MEMBER}${Path.RESET_MEMBER_EMAIL}"
        }

        object Path {
            // 发送邮箱码
            const val GET_EMAIL_CODE = "/sys/open/sendCode/{codeType}"
            // 验证邮箱码
            const val CHECK_EMAIL_CODE = "/sys/open/checkCode/{codeType}"

            const val GET_MEMBER_CHECK_INFO = "/rest/mem/user/checkMemberInfo"
            const val GET_MEMBER_LIST = "/rest/mem/user/pageInfo"
            const val CREATE_MEMBER = "/rest/mem/user"
            const val GET_MEMBER_BY_ID = "/rest/mem/user/getMemInfoById/{id}"
            const val UPDATE_MEMBER_INFO = "/rest/mem/user/updateInfoById"
            const val GET_MEMBER_BALANCE_LIST = "/rest/mem/user/getMemBalance"
            /**
             * Unlike its neighbours, it lacks the /rest/mem/user prefix, so it resolves to
             * "/member/memBalance/details".
             */
            const val GET_MEMBER_BALANCE_DETAILS = "/memBalance/details"
            const val GET_PROMOTION_STRATEGY_LIST = "/rest/mem/user/page"
            const val GET_MEMBER_BY_CODE = "/rest/mem/user/getMemIdByCode/{dynamicCode}"
            const val GET_MEMBER_PRECISE = "/rest/mem/user/getMemberInfo"
            const val GET_MEMBER_CODE = "/rest/mem/user/getDynamicCode"
            const val RESET_MEMBER_PWD = "/rest/mem/user/resetPassword"
            const val RESET_MEMBER_EMAIL = "/rest/mem/user/setEmail"
        }

        /**
         * member 模块公共参数值
         */
        object Value {

            /**
             * These are the values for the {codeType} segment in the two email-code paths.
             */
            object EmailCodeType {
                const val UPDATE = "UPDATE"
                const val REGISTER = "REGISTER"
                const val LOGIN = "LOGIN"
            }

            object Sex {
                const val MAN = "MAN" // 男性
                const val WOMAN = "WOMAN" // 女性
                const val OTHER = "OTHER" // 其他
            }

            object Source {
                const val POS = "POS"
            }

            object Status {
                const val NORMAL = "A"
            }

            object TransactionType {
                const val RECHARGE = "RECHARGE"
                const val GIFT = "GIFT"
                const val CONSUME = "CONSUME"
                const val REFUND = "REFUND"
                const val POINT = "POINT"
            }
            /**
             * Direction values kept apart from TransactionType. Nothing in this file links a type
             * such as REFUND to IN or OUT.
             */
            object TransactionAction {
                const val IN = "IN" // 收入
                const val OUT = "OUT" // 支出
            }

            /**
             * ORDER equals Pay.Value.ChannelType.ORDER. RECHARGE has no counterpart in Pay.
             */
            object ChannelType {
                const val ORDER = "order" // 点餐
                const val RECHARGE = "recharge" // 充值
            }
        }

    }

    // 排队相关
    object DiningQueue {
        /**
         * The constant is named PAGE but holds the field name "current", the same string as
         * Member.Key.CURRENT.
         */
        const val PAGE = "current"

        const val SIZE = "size"

        /**
         * Bare paths with no Route prefix and no Method object. They sit in the same object as the
         * field-name constants.
         */
        const val GROUPS = "/rest/app/queueConfig/page"
        const val SETTING = "/rest/app/queueSetting"
    }

    // 实时数据
    object RealData {

        /**
         * ID names the {id} segment used by DESK_RECORDS, DESK_STATUS, GOODS_SINGLE_PACKAGE and
         * GOODS_SINGLE_INFO.
         */
        object Key {
            const val ID = "id"
        }

        /**
         * The Route prefix depends on the group: Shop and Ad use ORG, Payment uses PAY, Employee
         * uses ADMIN, Membership uses MEMBER, and Desk and Goods use BUSINESS.
         */
        object Method {

            object Shop {
                const val SHOP_INFO = "${Route.ORG}${Path.Shop.SHOP_INFO}"
                const val SHOP_SETTING = "${Route.ORG}${Path.Shop.SHOP_SETTING}"
                const val SHOP_NOTES = "${Route.ORG}${Path.Shop.SHOP_NOTES}"
                /**
                 * Its path has no /rest/app segment, so it resolves to "/organize/shopCallConfig".
                 * That differs from the /rest/app/shopCallConfig path kept in
                 * Path.Shop.SHOP_CALL_CONFIG_NOTIFICATION.
                 */
                const val SHOP_CALL_CONFIG = "${Route.ORG}${Path.Shop.SHOP_CALL_CONFIG}"
                const val SHOP_ADDITIONAL_FEES = "${Route.ORG}${Path.Shop.SHOP_ADDITIONAL_FEES}"
                const val SHOP_CASH_DENOMINATIONS = "${Route.ORG}${Path.Shop.SHOP_CASH_DENOMINATIONS}"
                const val SHOP_SCAN_CONFIG = "${Route.ORG}${Path.Shop.SHOP_SCAN_CONFIG}"
                const val SHOP_ERASE_CONFIGS = "${Route.ORG}${Path.Shop.SHOP_ERASE_CONFIGS}"
                const val SHOP_STALLS = "${Route.ORG}${Path.Shop.SHOP_STALLS}"
                const val SHOP_TAX_FEES = "${Route.ORG}${Path.Shop.SHOP_TAX_FEES}"
                const val SHOP_PAYEE_BILL = "${Route.ORG}${Path.Shop.SHOP_PAYEE_BILL}"
                const val SHOP_SERVICE_FEE = "${Route.ORG}${Path.Shop.SHOP_SERVICE_FEE}"
            }

            object Ad {
                const val AD_SETTING = "${Route.ORG}${Path.Ad.AD_SETTING}"
            }

            object Payment {
                const val PAYMENT_SETTING = "${Route.PAY}${Path.Payment.PAYMENT_SETTING}"
            }

            object Employee {
                /**
                 * Resolves to "/admin/rest/sys/user/getUserList".
                 */
                const val EMPLOYEE = "${Route.ADMIN}${Path.Employee.EMPLOYEE}"
            }

            object Membership {
                const val MEMBER_PROMOTIONS = "${Route.MEMBER}${Path.Membership.MEMBER_PROMOTIONS}"
            }

            object Desk {
                /**
                 * Desk paths mix /rest/app/desk and /rest/app/data segments, so when adding one,
                 * check the Path value rather than going by the constant name.
                 */
                const val DESKS_WITH_RECORDS = "${Route.BUSINESS}${Path.Desk.DESKS_WITH_RECORDS}"
                const val DESK_DATA = "${Route.BUSINESS}${Path.Desk.DESK_DATA}"
                const val DESK_MODELS = "${Route.BUSINESS}${Path.Desk.DESK_MODELS}"
                const val DESK_AREAS = "${Route.BUSINESS}${Path.Desk.DESK_AREAS}"
                const val DESK_INFOS = "${Route.BUSINESS}${Path.Desk.DESK_INFOS}"
                /**
                 * Resolves to "/business/rest/app/data/getDeskRecords/{id}". DESK_STATUS likewise
                 * keeps an {id} segment.
                 */
                const val DESK_RECORDS = "${Route.BUSINESS}${Path.Desk.DESK_RECORDS}"
                const val DESK_STATUS = "${Route.BUSINESS}${Path.Desk.DESK_STATUS}"
            }

            object Goods {
                const val GOODS_INFO = "${Route.BUSINESS}${Path.Goods.GOODS_INFO}"
                const val GOODS_UNITS = "${Route.BUSINESS}${Path.Goods.GOODS_UNITS}"
                const val GOODS_SPECIFICATIONS = "${Route.BUSINESS}${Path.Goods.GOODS_SPECIFICATIONS}"
                const val GOODS_PRACTICES = "${Route.BUSINESS}${Path.Goods.GOODS_PRACTICES}"
                const val GOODS_PACKAGES = "${Route.BUSINESS}${Path.Goods.GOODS_PACKAGES}"
                const val GOODS_CATEGORIES = "${Route.BUSINESS}${Path.Goods.GOODS_CATEGORIES}"
                const val GOODS_TYPE_INFO = "${Route.BUSINESS}${Path.Goods.GOODS_TYPE_INFO}"
                const val GOODS_SUPPLIES_INFO = "${Route.BUSINESS}${Path.Goods.GOODS_SUPPLIES_INFO}"
                const val GOODS_LABELS = "${Route.BUSINESS}${Path.Goods.GOODS_LABELS}"
                const val GOODS_PRACTICE_CATEGORIES = "${Route.BUSINESS}${Path.Goods.GOODS_PRACTICE_CATEGORIES}"
                const val GOODS_PACKAGE_INFO = "${Route.BUSINESS}${Path.Goods.GOODS_PACKAGE_INFO}"
                const val GOODS_SINGLE_PACKAGE = "${Route.BUSINESS}${Path.Goods.GOODS_SINGLE_PACKAGE}"
                const val GOODS_INGREDIENT_CATEGORIES = "${Route.BUSINESS}${Path.Goods.GOODS_INGREDIENT_CATEGORIES}"
                const val GOODS_INGREDIENTS = "${Route.BUSINESS}${Path.Goods.GOODS_INGREDIENTS}"
                /**
                 * GOODS_SINGLE_INFO and GOODS_SINGLE_PACKAGE fetch one item by {id}, unlike the
                 * list paths above, which take no variable.
                 */
                const val GOODS_SINGLE_INFO = "${Route.BUSINESS}${Path.Goods.GOODS_SINGLE_INFO}"
                const val SET_INVENTORY = "${Route.BUSINESS}${Path.Goods.SET_INVENTORY}"
                const val UPDATE_GOODS_STATUS = "${Route.BUSINESS}${Path.Goods.UPDATE_GOODS_STATUS}"
                const val BATCH_UPDATE_GOODS_INVENTORY = "placeholder/goods/batchUpdateInventory"
                const val UPDATE_GOODS_INVENTORY = "placeholder/goods/updateInventory"
                const val UPDATE_GOODS_INGREDIENT_STATUS = "${Route.BUSINESS}${Path.Goods.UPDATE_GOODS_INGREDIENT_STATUS}"
                const val UPDATE_GOODS_PRACTICE_STATUS = "${Route.BUSINESS}${Path.Goods.UPDATE_GOODS_PRACTICE_STATUS}"
                const val UPDATE_GOODS_PACKAGE_STATUS = "${Route.BUSINESS}${Path.Goods.UPDATE_GOODS_PACKAGE_STATUS}"
            }
        }

        object Path {

            /**
             * Names match their Method counterparts one to one wherever a counterpart exists.
             */
            object Shop {
                const val SHOP_INFO = "/rest/app/shopInfo/getShopInfo"
                const val SHOP_STALLS = "/rest/app/shopInfo/getShopStalls"
                const val SHOP_NOTES = "/rest/app/shopInfo/getShopNotes"
                const val SHOP_TAX_FEES = "/rest/app/shopInfo/getShopTaxFees"
                const val SHOP_ADDITIONAL_FEES = "/rest/app/shopInfo/getShopAdditionalFees"
                const val SHOP_CASH_DENOMINATIONS = "/rest/app/shopInfo/getShopCashDenominations"
                const val SHOP_PAYEE_BILL = "/rest/app/shopInfo/getShopPayeeBill"
                const val SHOP_ERASE_CONFIGS = "/rest/app/shopInfo/getShopEraseConfigs"
                const val SHOP_SCAN_CONFIG = "/rest/app/shopInfo/getShopScanConfig"
                const val SHOP_SERVICE_FEE = "/rest/app/shopInfo/getShopServiceFee"
                const val SHOP_SETTING = "/rest/app/shopInfo/getShopInfoVO"
                const val SHOP_CALL_CONFIG = "/shopCallConfig"
                const val SHOP_CALL_CONFIG_NOTIFICATION = "/rest/app/shopCallConfig"
            }

            /**
             * AD_PLANS has no Method entry, so it stays a bare path without a Route prefix.
             */
            object Ad {
                const val AD_SETTING = "/rest/shopInfo/ad/getAdInfoVO"
                const val AD_PLANS = "/rest/shopInfo/ad/planListBySn" // 广告图排期 根据设备sn获取广告投放列表
            }

            /**
             * Only PAYMENT_SETTING is prefixed in Method. The other entry stays a bare path.
             */
            object Payment {
                const val PAYMENT_SETTING = "/rest/app/pay/listByShopId"
                const val CASHLEZ_QRIS_CONFIG_NOTIFICATION = "/rest/app/pay/listCashlezQrisConfig"
            }

            object Employee {
                const val EMPLOYEE = "/rest/sys/user/getUserList"
            }

            object Membership {
                const val MEMBER_PROMOTIONS = "/rest/mem/user/page"
            }

            object Desk {
                const val DESKS_WITH_RECORDS = "/rest/app/desk/getDesks"
                const val DESK_RECORDS = "/rest/app/data/getDeskRecords/{id}"
                const val DESK_STATUS = "/rest/app/desk/getDeskInfo/{id}"
                const val DESK_DATA = "/rest/app/data/getDeskVO"
                const val DESK_AREAS = "/rest/app/desk/getDeskAreas"
                const val DESK_MODELS = "/rest/app/data/getDeskModels"
                const val DESK_INFOS = "/rest/app/data/getDeskInfos"
            }

            object Goods {
                const val GOODS_UNITS = "/rest/app/data/getGoodsUnits"
                const val GOODS_SPECIFICATIONS = "/rest/app/data/getGoodsSpecifications"
                const val GOODS_PRACTICES = "/rest/app/data/getGoodsPractices"
                const val GOODS_PACKAGES = "/rest/app/data/getGoodsPackages"
                const val GOODS_CATEGORIES = "/rest/app/data/getGoodsCategories"
                const val GOODS_INFO = "/rest/app/data/getGoodsInfoVO"
                const val GOODS_TYPE_INFO = "/rest/app/data/getTypeInfoVO"
                const val GOODS_SUPPLIES_INFO = "/rest/app/data/getSuppliesInfoVO"
                const val GOODS_LABELS = "/rest/app/data/getLabels"
                const val GOODS_PRACTICE_CATEGORIES = "/rest/app/data/getPracticeCategories"
                const val GOODS_PACKAGE_INFO = "/rest/app/data/getPackageInfoVO"
                const val GOODS_SINGLE_PACKAGE = "/rest/app/goods/getGoodsPackage/{id}"
                const val GOODS_INGREDIENT_CATEGORIES = "/rest/app/data/getIngredientCategories"
                const val GOODS_INGREDIENTS = "/rest/app/data/getGoodsIngredients"
                const val GOODS_SINGLE_INFO = "/rest/app/goods/getGoodsInfo/{id}"
                const val SET_INVENTORY = "/rest/app/goods/setInventory"
                const val UPDATE_GOODS_STATUS = "/rest/app/goods/updateGoodsStatus"
                const val UPDATE_GOODS_INGREDIENT_STATUS = "/rest/app/goods/updateGoodsIngredientStatus"
                const val UPDATE_GOODS_PRACTICE_STATUS = "/rest/app/goods/updateGoodsPracticeStatus"
                const val UPDATE_GOODS_PACKAGE_STATUS = "/rest/app/goods/updateGoodsPackageStatus"
                /**
                 * SYNC_STOCK has no Method counterpart, so it carries no Route prefix.
                 */
                const val SYNC_STOCK = "/rest/app/data/syncStock"
            }
        }
    }

    // 营业时间
    object BusinessTime {
        /**
         * DEPT_ID, CURRENT and SIZE repeat strings that are also defined in Device.Key and
         * Member.Key.
         */
        const val DEPT_ID = "deptId"

        const val CURRENT = "current"
        const val SIZE = "size"
        /**
         * Matches the {businessDate} segment in Path.LAST_DETAIL.
         */
        const val BUSINESS_DATE = "businessDate"

        object Path {
            const val LAST_INFO = "/rest/app/shopBusinessTimeRecord/lastInfo"
            const val LAST_DETAIL = "/rest/app/shopBusinessTimeRecord/lastDetail/{businessDate}"
            /**
             * Lacks the /rest/app segment, so Method.HISTORY resolves to
             * "/organize/shopBusinessTimeRecord/page".
             */
            const val HISTORY = "/shopBusinessTimeRecord/page"
        }

        object Method {
            /**
             * All three go through Route.ORG. LAST_DETAIL becomes
             * "/organize/rest/app/shopBusinessTimeRecord/lastDetail/{businessDate}".
             */
            const val LAST_INFO = "${Route.ORG}${Path.LAST_INFO}"
            const val LAST_DETAIL = "${Route.ORG}${Path.LAST_DETAIL}"
            const val HISTORY = "${Route.ORG}${Path.HISTORY}"
        }
    }
}
