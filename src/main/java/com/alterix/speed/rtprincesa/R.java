package com.alterix.speed.rtprincesa;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int blue_button=0x7f020000;
        public static final int box=0x7f020001;
        public static final int gray_button=0x7f020002;
        public static final int green_button=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int listicon=0x7f020005;
        public static final int alterix=0x7f020006;
        public static final int red_buttom=0x7f020007;
        public static final int speedtaxi=0x7f020008;
        public static final int speedtaxi1=0x7f020009;
        public static final int speedtaxi48=0x7f02000a;
        public static final int yellow_button=0x7f02000b;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class id {
        public static final int Row1=0x7f080022;
        public static final int SavedRunData=0x7f080006;
        public static final int btnAccept=0x7f08000b;
        public static final int btnBusy=0x7f080026;
        public static final int btnCad=0x7f080025;
        public static final int btnCancelSendMsg=0x7f080049;
        public static final int btnChoosePoint=0x7f080005;
        public static final int btnCodeMsg=0x7f080048;
        public static final int btnConfirmSendMsg=0x7f080047;
        public static final int btnConsultar=0x7f080027;
        public static final int btnFree=0x7f080024;
        public static final int btnFreedom=0x7f080043;
        public static final int btnLogin=0x7f080021;
        public static final int btnMainInfo=0x7f08002c;
        public static final int btnMessages=0x7f080028;
        public static final int btnMsgDialogBack=0x7f080030;
        public static final int btnMsgDialogNo=0x7f080031;
        public static final int btnMsgDialogYes=0x7f08002f;
        public static final int btnMsgReceived=0x7f080023;
        public static final int btnMsgReceivedNav=0x7f08003d;
        public static final int btnNavBack=0x7f080039;
        public static final int btnNavNoRun=0x7f080035;
        public static final int btnNavigate=0x7f080029;
        public static final int btnNext=0x7f080009;
        public static final int btnPoints=0x7f08002b;
        public static final int btnPrevious=0x7f080007;
        public static final int btnRecMsgs=0x7f080033;
        public static final int btnRefuse=0x7f08000c;
        public static final int btnReqPhone=0x7f080044;
        public static final int btnRunNav=0x7f08003e;
        public static final int btnRunOpt=0x7f08003a;
        public static final int btnRunStat=0x7f080038;
        public static final int btnRuns=0x7f08002a;
        public static final int btnSaveKmInit=0x7f080018;
        public static final int btnSaveRunsBack=0x7f080008;
        public static final int btnSendMsg=0x7f080032;
        public static final int btnVoucherOk=0x7f080054;
        public static final int btnrunClientChat=0x7f080042;
        public static final int btnrunOptCancel=0x7f08003f;
        public static final int btnrunOptMsgs=0x7f080040;
        public static final int btnrunOptPend=0x7f080041;
        public static final int chatET=0x7f080001;
        public static final int chkBeep=0x7f080012;
        public static final int chkScreen=0x7f080013;
        public static final int edAddData=0x7f080053;
        public static final int edChoosePoint=0x7f080004;
        public static final int edKmFinal=0x7f080051;
        public static final int edKmInit=0x7f080017;
        public static final int edKmInitAgain=0x7f08004f;
        public static final int edLoginPass=0x7f080020;
        public static final int edLoginUser=0x7f08001e;
        public static final int edNavAddress=0x7f080034;
        public static final int edSendMsgAd=0x7f080046;
        public static final int edSendMsgMsg=0x7f080045;
        public static final int edVoucherValue=0x7f08004d;
        public static final int edVouvherCode=0x7f08004b;
        public static final int lay1=0x7f080019;
        public static final int lay2=0x7f08001a;
        public static final int linearLayout2=0x7f080000;
        public static final int navNoRun=0x7f080036;
        public static final int navOnRun=0x7f080037;
        public static final int radio0=0x7f08000f;
        public static final int radio1=0x7f080010;
        public static final int radioGroup1=0x7f08000e;
        public static final int runData=0x7f08003c;
        public static final int runReceivedView=0x7f08000a;
        public static final int runScroll=0x7f08003b;
        public static final int sendBtn=0x7f080002;
        public static final int statusView=0x7f08002d;
        public static final int text1=0x7f08001b;
        public static final int tvAddData=0x7f080052;
        public static final int tvInfo=0x7f080015;
        public static final int tvInfo1=0x7f08000d;
        public static final int tvInfo2=0x7f080014;
        public static final int tvInfo3=0x7f080011;
        public static final int tvIpAddressLogin=0x7f08001c;
        public static final int tvKmFinal=0x7f080050;
        public static final int tvKmInit=0x7f080016;
        public static final int tvKmInitAgain=0x7f08004e;
        public static final int tvLogMot=0x7f08001d;
        public static final int tvLogPass=0x7f08001f;
        public static final int tvMsgDialog=0x7f08002e;
        public static final int tvVoucherCode=0x7f08004a;
        public static final int tvVoucherValue=0x7f08004c;
        public static final int tvWaitConfig=0x7f080003;
    }
    public static final class layout {
        public static final int activity_client_chat=0x7f030000;
        public static final int activity_no_config_found=0x7f030001;
        public static final int choose_point_activity=0x7f030002;
        public static final int coridas_salvas=0x7f030003;
        public static final int corrida_recebida=0x7f030004;
        public static final int info_activity=0x7f030005;
        public static final int km_init=0x7f030006;
        public static final int listitem=0x7f030007;
        public static final int login_activity=0x7f030008;
        public static final int main=0x7f030009;
        public static final int main2=0x7f03000a;
        public static final int message_dialog=0x7f03000b;
        public static final int messages=0x7f03000c;
        public static final int nav_address=0x7f03000d;
        public static final int nav_no_run=0x7f03000e;
        public static final int navigator=0x7f03000f;
        public static final int pendencias=0x7f030010;
        public static final int permission=0x7f030011;
        public static final int received_messages=0x7f030012;
        public static final int run_data=0x7f030013;
        public static final int run_options_activity=0x7f030014;
        public static final int send_mesage_layout=0x7f030015;
        public static final int voucher=0x7f030016;
    }
    public static final class raw {
        public static final int ok_sound=0x7f040000;
        public static final int wrong_soung=0x7f040001;
    }
    public static final class string {
        public static final int USETCP=0x7f060000;
        public static final int USEWIFI=0x7f060001;
        public static final int action_settings=0x7f060002;
        public static final int appTitle=0x7f060003;
        public static final int app_name=0x7f060004;
        public static final int bAccept=0x7f060005;
        public static final int bBusy=0x7f060006;
        public static final int bCad=0x7f060007;
        public static final int bCancelSendMsg=0x7f060008;
        public static final int bCars=0x7f060009;
        public static final int bConfirmSendMsg=0x7f06000a;
        public static final int bConsultar=0x7f06000b;
        public static final int bFree=0x7f06000c;
        public static final int bMessages=0x7f06000d;
        public static final int bNavBack=0x7f06000e;
        public static final int bNavNoRun=0x7f06000f;
        public static final int bNavigate=0x7f060010;
        public static final int bPoints=0x7f060011;
        public static final int bRecMsgs=0x7f060012;
        public static final int bRefuse=0x7f060013;
        public static final int bRunNav=0x7f060014;
        public static final int bRunOpt=0x7f060015;
        public static final int bRunStat=0x7f060016;
        public static final int bRuns=0x7f060017;
        public static final int bSendCodeMsg=0x7f060018;
        public static final int bSendMsg=0x7f060019;
        public static final int hello_world=0x7f06001a;
        public static final int title_activity_choose_point=0x7f06001b;
        public static final int title_activity_client_chat=0x7f06001c;
        public static final int title_activity_info=0x7f06001d;
        public static final int title_activity_login=0x7f06001e;
        public static final int title_activity_no_config_found=0x7f06001f;
        public static final int title_activity_run_options=0x7f060020;
        public static final int tvNavAddress=0x7f060021;
        public static final int tvNavCity=0x7f060022;
        public static final int tvNavNumber=0x7f060023;
        public static final int tvRunData=0x7f060024;
        public static final int tvRunReceived=0x7f060025;
        public static final int tvSendMsgAd=0x7f060026;
        public static final int tvSendMsgMsg=0x7f060027;
        public static final int tvStatus=0x7f060028;
    }
    public static final class style {
        public static final int ButtonText=0x7f070000;
    }
}
