package es.draneren.chat;

public final class R {
    private R() {}

    public static final class color {
        public static int fondo=0x7f020004;

        private color() {}
    }
    public static final class drawable {
        public static int marca=0x7f040006;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f080000;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name=0x7f090001;
        public static int nombre_completo=0x7f09004a;
        public static int servidor=0x7f09004f;

        private string() {}
    }
    public static final class style {
        public static int Tema_Draneren=0x7f0a0005;

        private style() {}
    }
    public static final class xml {
        public static int red=0x7f0c0000;
        public static int sin_copias=0x7f0c0001;

        private xml() {}
    }
}
