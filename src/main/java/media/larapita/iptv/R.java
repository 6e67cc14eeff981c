package media.larapita.iptv;

public final class R {
    private R() {}

    public static final class color {
        public static int ombra = 2130837508;
        public static int panell = 2130837509;
        public static int panell_capcalera = 2130837510;
        public static int progres = 2130837511;
        public static int progres_fons = 2130837512;
        public static int seleccio = 2130837513;
        public static int seleccio_suau = 2130837514;
        public static int text = 2130837515;
        public static int text_fluix = 2130837516;

        private color() {}
    }

    public static final class drawable {
        public static int banner = 2130968576;
        public static int boto_pla_tv = 2130968577;
        public static int boto_tv = 2130968578;
        public static int camp_tv = 2130968579;
        public static int fila_activa = 2130968580;
        public static int fons_modal = 2130968581;
        public static int fons_panell = 2130968582;
        public static int ic_launcher = 2130968583;
        public static int progres_canal = 2130968596;
        public static int seleccio = 2130968597;

        private drawable() {}
    }

    public static final class id {
        public static int audio_marca = 2131034151;
        public static int audio_nom = 2131034152;
        public static int barra_info = 2131034153;
        public static int bloc_entrada = 2131034154;
        public static int boto_audio = 2131034156;
        public static int boto_entra = 2131034157;
        public static int boto_pantalla = 2131034158;
        public static int boto_tanca_guia = 2131034159;
        public static int boto_tanca_programa = 2131034160;
        public static int carregant = 2131034161;
        public static int carregant_text = 2131034162;
        public static int columna = 2131034164;
        public static int contrasenya = 2131034165;
        public static int enllac_alternatiu = 2131034167;
        public static int fila_ara = 2131034168;
        public static int fila_logo = 2131034169;
        public static int fila_nom = 2131034170;
        public static int fila_num = 2131034171;
        public static int fila_progres = 2131034172;
        public static int guia = 2131034174;
        public static int guia_data = 2131034175;
        public static int guia_titol = 2131034176;
        public static int info_ara = 2131034180;
        public static int info_cami = 2131034181;
        public static int info_canal = 2131034182;
        public static int info_despres = 2131034183;
        public static int info_logo = 2131034184;
        public static int info_progres = 2131034185;
        public static int llista = 2131034189;
        public static int llista_audio = 2131034190;
        public static int llista_titol = 2131034191;
        public static int llista_versio = 2131034192;
        public static int marc_video = 2131034193;
        public static int missatge_codi = 2131034194;
        public static int missatge_peu = 2131034195;
        public static int missatge_titol = 2131034196;
        public static int missatge_versio = 2131034197;
        public static int panell_audio = 2131034202;
        public static int panell_guia = 2131034203;
        public static int panell_llista = 2131034204;
        public static int panell_missatge = 2131034205;
        public static int panell_programa = 2131034206;
        public static int prog_hora = 2131034207;
        public static int prog_info_desc = 2131034208;
        public static int prog_info_quan = 2131034209;
        public static int prog_info_scroll = 2131034210;
        public static int prog_info_titol = 2131034211;
        public static int prog_titol = 2131034212;
        public static int quickzap = 2131034213;
        public static int rodeta = 2131034216;
        public static int superficie = 2131034217;
        public static int usuari = 2131034235;

        private id() {}
    }

    public static final class layout {
        public static int activity_mobil = 2131165184;
        public static int activity_player = 2131165185;
        public static int fila_audio = 2131165187;
        public static int fila_canal = 2131165188;
        public static int fila_dia = 2131165189;
        public static int fila_programa = 2131165190;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int audio = 2131296256;
        public static int canals = 2131296257;
        public static int contrasenya = 2131296258;
        public static int entra = 2131296259;
        public static int entrada_peu = 2131296260;
        public static int entrada_titol = 2131296261;
        public static int mante_per_la_guia = 2131296271;
        public static int pantalla_sencera = 2131296272;
        public static int prefereixo_credencials = 2131296273;
        public static int tanca = 2131296275;
        public static int tinc_codi = 2131296276;
        public static int usuari = 2131296277;

        private string() {}
    }
}
