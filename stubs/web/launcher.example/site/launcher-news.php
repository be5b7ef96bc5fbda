{
  "schema": 1,
  "posts": [
    {"title": "Servidor local pronto", "date": "17/12/2026", "body": "O launcher agora roda os servidores do jogo no próprio celular."},
    {"title": "Textos em inglês", "date": "10/12/2026", "body": "A tradução em inglês pode ser instalada nas configurações dos personagens."}
  ]
}
