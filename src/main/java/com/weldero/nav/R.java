package com.weldero.nav;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int badge_bg = 0x7f070079;

    public static int btn_round = 0x7f070084;

    public static int ic_rain_lock = 0x7f0700b5;

    public static int ic_zoom_in = 0x7f0700b7;

    public static int ic_zoom_out = 0x7f0700b8;

    public static int panel_bg = 0x7f07010b;

    public static int stat_card_bg = 0x7f070111;

    public static int tab_active_bg = 0x7f070112;

    private drawable() {
    }
  }

  public static final class id {
    public static int btDeviceList = 0x7f080064;

    public static int btnActivateBle = 0x7f080065;

    public static int btnActivateSpp = 0x7f080066;

    public static int btnApplyInterval = 0x7f080067;

    public static int btnAreaCancel = 0x7f080068;

    public static int btnAreaDownload = 0x7f080069;

    public static int btnAzimuth = 0x7f08006a;

    public static int btnAzimuthDismiss = 0x7f08006b;

    public static int btnBack = 0x7f08006c;

    public static int btnBatchDelete = 0x7f08006d;

    public static int btnBatchMove = 0x7f08006e;

    public static int btnBtStart = 0x7f08006f;

    public static int btnBtStop = 0x7f080070;

    public static int btnCancelPairing = 0x7f080071;

    public static int btnClearLog = 0x7f080072;

    public static int btnCloseDialog = 0x7f080073;

    public static int btnCompass = 0x7f080074;

    public static int btnConnect = 0x7f080075;

    public static int btnDeleteArea = 0x7f080076;

    public static int btnDownloadVectorMap = 0x7f080077;

    public static int btnDownloadVisible = 0x7f080078;

    public static int btnForgetModule = 0x7f080079;

    public static int btnGpsInterval = 0x7f08007a;

    public static int btnGroups = 0x7f08007b;

    public static int btnHopLimit = 0x7f08007c;

    public static int btnImportGpx = 0x7f08007d;

    public static int btnLogLevel = 0x7f08007e;

    public static int btnMapLayer = 0x7f08007f;

    public static int btnMaxZoomDown = 0x7f080080;

    public static int btnMaxZoomUp = 0x7f080081;

    public static int btnMinZoomDown = 0x7f080082;

    public static int btnMinZoomUp = 0x7f080083;

    public static int btnNewFolder = 0x7f080084;

    public static int btnRainLock = 0x7f080085;

    public static int btnRecord = 0x7f080086;

    public static int btnRefresh = 0x7f080087;

    public static int btnRefreshServer = 0x7f080088;

    public static int btnRemoveRider = 0x7f080089;

    public static int btnResetNames = 0x7f08008a;

    public static int btnResetTrail = 0x7f08008b;

    public static int btnRiderSettings = 0x7f08008c;

    public static int btnSatelliteMaps = 0x7f08008d;

    public static int btnSaveRider = 0x7f08008e;

    public static int btnSavedLogs = 0x7f08008f;

    public static int btnSelectArea = 0x7f080090;

    public static int btnSettings = 0x7f080091;

    public static int btnSettingsBtPairing = 0x7f080092;

    public static int btnShareLog = 0x7f080093;

    public static int btnShowSelected = 0x7f080094;

    public static int btnSlotApply = 0x7f080095;

    public static int btnSppConnect = 0x7f080096;

    public static int btnSppRefresh = 0x7f080097;

    public static int btnSppSaveParams = 0x7f080098;

    public static int btnSrcAppServer = 0x7f080099;

    public static int btnSrcMapsforge = 0x7f08009a;

    public static int btnStartPairing = 0x7f08009b;

    public static int btnStopDownload = 0x7f08009c;

    public static int btnTabExchange = 0x7f08009d;

    public static int btnTabTracks = 0x7f08009e;

    public static int btnTabWaypoints = 0x7f08009f;

    public static int btnTrailBack = 0x7f0800a0;

    public static int btnTrailColorSave = 0x7f0800a1;

    public static int btnTrails = 0x7f0800a2;

    public static int btnTracks = 0x7f0802c9;

    public static int btnRegions = 0x7f0802ca;

    public static int btnVectorMaps = 0x7f0800a3;

    public static int btnZoomIn = 0x7f0800a4;

    public static int btnZoomOut = 0x7f0800a5;

    public static int cbShowAll = 0x7f0800b0;

    public static int cbShowOverlays = 0x7f0800b1;

    public static int cbTrackOptimize = 0x7f0800b2;

    public static int cbTrail = 0x7f0800b3;

    public static int cbVisible = 0x7f0800b4;

    public static int colorPalette = 0x7f0800c7;

    public static int containerTracks = 0x7f0800cc;

    public static int containerWaypoints = 0x7f0800cd;

    public static int etCustomName = 0x7f080105;

    public static int etLogFilter = 0x7f080106;

    public static int etSendInterval = 0x7f080107;

    public static int etSlotGroup = 0x7f080108;

    public static int etSppCallsign = 0x7f080109;

    public static int etSppDigis = 0x7f08010a;

    public static int etSppSsid = 0x7f08010b;

    public static int holdProgressBar = 0x7f08012b;

    public static int listScanDevices = 0x7f08014c;

    public static int listServerTracks = 0x7f08014d;

    public static int llSlotButtons = 0x7f08014f;

    public static int mapView = 0x7f080151;

    public static int pairedDeviceList = 0x7f0801b4;

    public static int panelAreaSelect = 0x7f0801b5;

    public static int panelAzimuth = 0x7f0801b6;

    public static int panelBatchActions = 0x7f0801b7;

    public static int panelBtConnStatus = 0x7f0801b8;

    public static int panelEmpty = 0x7f0801b9;

    public static int panelFab = 0x7f0801ba;

    public static int panelLog = 0x7f0801bb;

    public static int panelLora = 0x7f0801bc;

    public static int panelRadioStatus = 0x7f0801bd;

    public static int panelSavedModule = 0x7f0801be;

    public static int panelScanResults = 0x7f0801bf;

    public static int panelShowAll = 0x7f0801c0;

    public static int panelSpp = 0x7f0801c1;

    public static int panelVisibility = 0x7f0801c2;

    public static int panelZoom = 0x7f0801c3;

    public static int pbBtScan = 0x7f0801cc;

    public static int pbDownload = 0x7f0801cd;

    public static int pbPairing = 0x7f0801ce;

    public static int pbServerLoading = 0x7f0801cf;

    public static int rainLockFlash = 0x7f0801da;

    public static int rainLockOverlay = 0x7f0801db;

    public static int rbOsm = 0x7f0801dd;

    public static int rbSatellite = 0x7f0801de;

    public static int regionListContainer = 0x7f0801e0;

    public static int rgMapSource = 0x7f0801e3;

    public static int riderList = 0x7f0801e4;

    public static int rvGroupRiders = 0x7f0801eb;

    public static int rvLog = 0x7f0801ec;

    public static int rvNodes = 0x7f0801ed;

    public static int rvSppRiders = 0x7f0801ee;

    public static int rvTrails = 0x7f0801ef;

    public static int savedAreasList = 0x7f0801f2;

    public static int scrollTracks = 0x7f0801f9;

    public static int scrollWaypoints = 0x7f0801fb;

    public static int spLogTag = 0x7f080219;

    public static int spSppDevices = 0x7f08021a;

    public static int swSlotEnabled = 0x7f080232;

    public static int switchAutoReconnect = 0x7f080233;

    public static int switchVerboseLog = 0x7f080234;

    public static int tabLog = 0x7f080235;

    public static int tabLora = 0x7f080236;

    public static int tabSpp = 0x7f080238;

    public static int trailColorGrid = 0x7f08025e;

    public static int tvAppVersion = 0x7f080267;

    public static int tvAreaDetails = 0x7f080268;

    public static int tvAreaInfo = 0x7f080269;

    public static int tvAreaName = 0x7f08026a;

    public static int tvAzimuthDistance = 0x7f08026b;

    public static int tvAzimuthInfo = 0x7f08026c;

    public static int tvBtConnStatus = 0x7f08026d;

    public static int tvBtCount = 0x7f08026e;

    public static int tvBtMyCode = 0x7f08026f;

    public static int tvBtNoDevices = 0x7f080270;

    public static int tvBtStatus = 0x7f080271;

    public static int tvConnectionState = 0x7f080272;

    public static int tvConnectionStatus = 0x7f080273;

    public static int tvDeviceName = 0x7f080274;

    public static int tvDownloadStatus = 0x7f080275;

    public static int tvEmptyState = 0x7f080276;

    public static int tvFollowIndicator = 0x7f080277;

    public static int tvFreeStorage = 0x7f080278;

    public static int tvGpsStats = 0x7f080279;

    public static int tvGpsStatus = 0x7f08027a;

    public static int tvGroupInfo = 0x7f08027b;

    public static int tvGroupName = 0x7f08027c;

    public static int tvLastPacket = 0x7f08027d;

    public static int tvLastUpdate = 0x7f08027e;

    public static int tvLogCount = 0x7f08027f;

    public static int tvLogFilterInfo = 0x7f080280;

    public static int tvLogLevel = 0x7f080281;

    public static int tvLogMessage = 0x7f080282;

    public static int tvLogTag = 0x7f080283;

    public static int tvLogTime = 0x7f080284;

    public static int tvMapSource = 0x7f080285;

    public static int tvMaxZoomLabel = 0x7f080286;

    public static int tvMinZoomLabel = 0x7f080287;

    public static int tvMyNodeNum = 0x7f080288;

    public static int tvNoAreas = 0x7f080289;

    public static int tvNoServerTracks = 0x7f08028a;

    public static int tvNodeCount = 0x7f08028b;

    public static int tvNodeId = 0x7f08028c;

    public static int tvNodeLastHeard = 0x7f08028d;

    public static int tvNodeLongName = 0x7f08028e;

    public static int tvNodeShortName = 0x7f08028f;

    public static int tvNodesHeader = 0x7f080290;

    public static int tvOfflineIndicator = 0x7f080291;

    public static int tvOfflineInfo = 0x7f080292;

    public static int tvPacketStats = 0x7f080293;

    public static int tvPairingDetail = 0x7f080294;

    public static int tvPairingStatus = 0x7f080295;

    public static int tvRadioBattery = 0x7f080296;

    public static int tvRadioIndicator = 0x7f080297;

    public static int tvRadioStats = 0x7f080298;

    public static int tvRiderCount = 0x7f080299;

    public static int tvRiderDirection = 0x7f08029a;

    public static int tvRiderDistance = 0x7f08029b;

    public static int tvRiderName = 0x7f08029c;

    public static int tvRiderRelay = 0x7f08029d;

    public static int tvRiderSignal = 0x7f08029e;

    public static int tvRiderSpeed = 0x7f08029f;

    public static int tvRiderStatus = 0x7f0802a0;

    public static int tvRiderTitle = 0x7f0802a1;

    public static int tvRiderUpdated = 0x7f0802a2;

    public static int tvSatelliteSize = 0x7f0802a3;

    public static int tvSavedModule = 0x7f0802a4;

    public static int tvSlotInfo = 0x7f0802a5;

    public static int tvSppRiderDetails = 0x7f0802a6;

    public static int tvSppRiderLastHeard = 0x7f0802a7;

    public static int tvSppRiderName = 0x7f0802a8;

    public static int tvSppRidersHeader = 0x7f0802a9;

    public static int tvSppState = 0x7f0802aa;

    public static int tvSppTarget = 0x7f0802ab;

    public static int tvTileEstimate = 0x7f0802ac;

    public static int tvTracksPath = 0x7f0802ad;

    public static int tvTrailColorName = 0x7f0802ae;

    public static int tvTrailRiderName = 0x7f0802af;

    public static int tvTrailsEmpty = 0x7f0802b0;

    public static int tvTransportTypeLora = 0x7f0802b1;

    public static int tvTransportTypeSpp = 0x7f0802b2;

    public static int tvVectorInfo = 0x7f0802b3;

    public static int tvZoomLevel = 0x7f0802b4;

    public static int vectorMapsList = 0x7f0802ba;

    public static int vectorRegionsList = 0x7f0802bb;

    public static int viewBtStatusDot = 0x7f0802bd;

    public static int viewColor = 0x7f0802be;

    public static int viewRiderColor = 0x7f0802bf;

    public static int vtmMapView = 0x7f0802c8;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_groups = 0x7f0b001c;

    public static int activity_main = 0x7f0b001d;

    public static int activity_map_settings = 0x7f0b001e;

    public static int activity_radio_debug = 0x7f0b001f;

    public static int activity_region_download = 0x7f0b0020;

    public static int activity_satellite_maps = 0x7f0b0021;

    public static int activity_track_manager = 0x7f0b0022;

    public static int activity_track_share = 0x7f0b0023;

    public static int activity_trail_history = 0x7f0b0024;

    public static int activity_vector_maps = 0x7f0b0025;

    public static int dialog_bt_pairing = 0x7f0b0037;

    public static int dialog_group = 0x7f0b0038;

    public static int dialog_pairing = 0x7f0b0039;

    public static int dialog_rider_detail = 0x7f0b003a;

    public static int dialog_trail_color = 0x7f0b003b;

    public static int item_group_rider = 0x7f0b003e;

    public static int item_log_entry = 0x7f0b003f;

    public static int item_node_entry = 0x7f0b0040;

    public static int item_offline_area = 0x7f0b0041;

    public static int item_rider = 0x7f0b0042;

    public static int item_spp_rider_entry = 0x7f0b0043;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int sos_critical = 0x7f0f0000;

    public static int sos_hey = 0x7f0f0001;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f10001e;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 0x7f11000b;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f130000;

    public static int usb_device_filter = 0x7f130001;

    private xml() {
    }
  }
}
