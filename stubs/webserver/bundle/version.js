var configForceVersion = "1.0.0";
